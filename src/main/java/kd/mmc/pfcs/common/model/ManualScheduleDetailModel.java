/*
 * Only toString() does any work; every other member is a plain getter or setter. The display
 * quantity is taken from scheduleQty, precision and roundingMode, so changing any of them changes
 * the cell text but not the stored quantity.
 */
package kd.mmc.pfcs.common.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

/**
 * One schedule entry in a workbench grid cell. It is a JSON bean (stored whole in the hidden
 * "_store" cell), and toString() is the cell's display text: material, quantity and unit.
 */
public class ManualScheduleDetailModel {

	private String mergeKey;
	private String status;
	private Long planId;
	private Integer scheduleSeq;
	private BigDecimal scheduleQty;
	private String remark;
	private String customValue;
	private String materialName;
	private String unitName;
	/**
	 * Rounding happens only for display, and only when precision and roundingMode are both set;
	 * scheduleQty itself is never rescaled.
	 */
	private Integer precision;
	/**
	 * With RoundingMode.UNNECESSARY, toString() throws ArithmeticException whenever the quantity
	 * has more decimals than precision allows.
	 */
	private RoundingMode roundingMode;
	private String bizType;
	private Date beginDate;
	private Date endDate;

	public String getMergeKey() {
		return mergeKey;
	}

	public void setMergeKey(String mergeKey) {
		this.mergeKey = mergeKey;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Long getPlanId() {
		return planId;
	}

	public void setPlanId(Long planId) {
		this.planId = planId;
	}

	public Integer getScheduleSeq() {
		return scheduleSeq;
	}

	public void setScheduleSeq(Integer scheduleSeq) {
		this.scheduleSeq = scheduleSeq;
	}

	public BigDecimal getScheduleQty() {
		return scheduleQty;
	}

	public void setScheduleQty(BigDecimal scheduleQty) {
		this.scheduleQty = scheduleQty;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCustomValue() {
		return customValue;
	}

	public void setCustomValue(String customValue) {
		this.customValue = customValue;
	}

	public String getMaterialName() {
		return materialName;
	}

	public void setMaterialName(String materialName) {
		this.materialName = materialName;
	}

	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public Integer getPrecision() {
		return precision;
	}

	public void setPrecision(Integer precision) {
		this.precision = precision;
	}

	public RoundingMode getRoundingMode() {
		return roundingMode;
	}

	public void setRoundingMode(RoundingMode roundingMode) {
		this.roundingMode = roundingMode;
	}

	public String getBizType() {
		return bizType;
	}

	public void setBizType(String bizType) {
		this.bizType = bizType;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * Material name, quantity and unit name separated by spaces, skipping null parts. The
	 * quantity is scaled to the unit's precision when precision and rounding mode are both set.
	 */
	@Override
	public String toString() {
		// Example: "Bolt", 2.5, precision 0, HALF_UP and "pcs" give "Bolt 3 pcs". With precision
		// null the text is "Bolt 2.5 pcs", and with every part null it is empty.
		StringBuilder text = new StringBuilder();
		append(text, materialName);
		if (scheduleQty != null) {
			BigDecimal qty = scheduleQty;
			if (precision != null && roundingMode != null) {
				qty = qty.setScale(precision, roundingMode);
			}
			// toPlainString avoids exponent notation, so a quantity of 1E+3 shows as "1000".
			append(text, qty.toPlainString());
		}
		append(text, unitName);
		return text.toString();
	}

	/**
	 * The space is added only between parts, so the text never starts with one, and a null part
	 * leaves no gap.
	 */
	private static void append(StringBuilder text, String part) {
		if (part == null) {
			return;
		}
		if (text.length() > 0) {
			text.append(' ');
		}
		text.append(part);
	}
}
