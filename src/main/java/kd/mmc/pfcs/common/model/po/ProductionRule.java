/*
 * Each field is set and read independently, and no setter checks or converts its value. The line,
 * material, unit and resource ids are primitives, so an id that is never set reads as 0, while the
 * BigDecimal and Date fields stay null until set.
 */
package kd.mmc.pfcs.common.model.po;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One material entry of a production-line rule (pfcs_prolineruledef): line, material, unit and
 * resource ids (0 when missing), beat time, batch size, preparation time, daily output, their
 * time unit codes, and the effective period (both dates null = unlimited).
 */
public class ProductionRule {

	/**
	 * This is the id of the entry row the rule data came from, or 0 when it was never set.
	 */
	private long ruleDataId;
	private long ruleProductLine;
	private long ruleProduct;
	private long productUnit;
	private long resource;
	private BigDecimal beatTime;
	/**
	 * timeunit and workHourUnit are kept as raw codes; if they are resolved with
	 * WorkHourUnitEnum.get, a null or unknown code counts as hours.
	 */
	private String timeunit;
	private BigDecimal beat;
	private BigDecimal productPrepareHours;
	private String workHourUnit;
	/**
	 * dayoutput is stored as given; it is not derived here from beatTime and beat.
	 */
	private BigDecimal dayoutput;
	private Date effectPeriodStartDate;
	private Date effectPeriodEndDate;

	public long getRuleDataId() {
		return ruleDataId;
	}

	public void setRuleDataId(long ruleDataId) {
		this.ruleDataId = ruleDataId;
	}

	public long getRuleProductLine() {
		return ruleProductLine;
	}

	public void setRuleProductLine(long ruleProductLine) {
		this.ruleProductLine = ruleProductLine;
	}

	/**
	 * The getter boxes the primitive, so it never returns null and a missing id comes back as 0L.
	 * Compare with equals or longValue, because == on Long compares references and fails for ids
	 * outside the small cached range.
	 */
	public Long getRuleProduct() {
		return ruleProduct;
	}

	public void setRuleProduct(long ruleProduct) {
		this.ruleProduct = ruleProduct;
	}

	/**
	 * productUnit and resource box the same way as ruleProduct: they are never null and read 0
	 * when unset.
	 */
	public Long getProductUnit() {
		return productUnit;
	}

	public void setProductUnit(long productUnit) {
		this.productUnit = productUnit;
	}

	public Long getResource() {
		return resource;
	}

	public void setResource(long resource) {
		this.resource = resource;
	}

	public BigDecimal getBeatTime() {
		return beatTime;
	}

	public void setBeatTime(BigDecimal beatTime) {
		this.beatTime = beatTime;
	}

	public String getTimeunit() {
		return timeunit;
	}

	public void setTimeunit(String timeunit) {
		this.timeunit = timeunit;
	}

	public BigDecimal getBeat() {
		return beat;
	}

	public void setBeat(BigDecimal beat) {
		this.beat = beat;
	}

	public BigDecimal getProductPrepareHours() {
		return productPrepareHours;
	}

	public void setProductPrepareHours(BigDecimal productPrepareHours) {
		this.productPrepareHours = productPrepareHours;
	}

	public String getWorkHourUnit() {
		return workHourUnit;
	}

	public void setWorkHourUnit(String workHourUnit) {
		this.workHourUnit = workHourUnit;
	}

	public BigDecimal getDayoutput() {
		return dayoutput;
	}

	public void setDayoutput(BigDecimal dayoutput) {
		this.dayoutput = dayoutput;
	}

	public Date getEffectPeriodStartDate() {
		return effectPeriodStartDate;
	}

	public void setEffectPeriodStartDate(Date effectPeriodStartDate) {
		this.effectPeriodStartDate = effectPeriodStartDate;
	}

	public Date getEffectPeriodEndDate() {
		return effectPeriodEndDate;
	}

	public void setEffectPeriodEndDate(Date effectPeriodEndDate) {
		this.effectPeriodEndDate = effectPeriodEndDate;
	}
}
