package kd.mmc.pfcs.common.model;

import java.util.Date;
import java.util.List;

/**
 * Inputs of the schedule bench: operating user, production org, start date, plan days,
 * production lines and plan scheme. Getters are for the app's forms that show these inputs.
 */
public class ScheduleBaseParamModel {

	private Long userOptId;
	private long productOrg;
	private Date startDate;
	private int planDays;
	private List<Long> productLine;
	private long planScheme;

	public Long getUserOptId() {
		return userOptId;
	}

	public void setUserOptId(Long userOptId) {
		this.userOptId = userOptId;
	}

	public long getProductOrg() {
		return productOrg;
	}

	public void setProductOrg(long productOrg) {
		this.productOrg = productOrg;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public int getPlanDays() {
		return planDays;
	}

	public void setPlanDays(int planDays) {
		this.planDays = planDays;
	}

	public List<Long> getProductLine() {
		return productLine;
	}

	public void setProductLine(List<Long> productLine) {
		this.productLine = productLine;
	}

	public long getPlanScheme() {
		return planScheme;
	}

	public void setPlanScheme(long planScheme) {
		this.planScheme = planScheme;
	}
}
