package kd.mmc.pfcs.common.model;

import java.math.BigDecimal;

/**
 * Capacity result of one line/date/shift bucket: load rate (percent), remaining, total and used capacity.
 * Getters are for the app's forms that show these results.
 */
public class ManualSchedulPlanCalResultModel {

	private BigDecimal loadRate;
	private BigDecimal remainCapacity;
	private BigDecimal totalCapacity;
	private BigDecimal useCapacity;

	public void setLoadRate(BigDecimal loadRate) {
		this.loadRate = loadRate;
	}

	public void setRemainCapacity(BigDecimal remainCapacity) {
		this.remainCapacity = remainCapacity;
	}

	public void setTotalCapacity(BigDecimal totalCapacity) {
		this.totalCapacity = totalCapacity;
	}

	public void setUseCapacity(BigDecimal useCapacity) {
		this.useCapacity = useCapacity;
	}

	public BigDecimal getLoadRate() {
		return loadRate;
	}

	public BigDecimal getRemainCapacity() {
		return remainCapacity;
	}

	public BigDecimal getTotalCapacity() {
		return totalCapacity;
	}

	public BigDecimal getUseCapacity() {
		return useCapacity;
	}
}
