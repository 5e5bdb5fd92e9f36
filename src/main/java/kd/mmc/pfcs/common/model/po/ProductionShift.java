package kd.mmc.pfcs.common.model.po;

import java.math.BigDecimal;

/**
 * One shift of a production calendar day: shift id and working time in hours.
 */
public class ProductionShift {

	private long shiftWork;
	private BigDecimal timeNum;

	public long getShiftWork() {
		return shiftWork;
	}

	public void setShiftWork(long shiftWork) {
		this.shiftWork = shiftWork;
	}

	public BigDecimal getTimeNum() {
		return timeNum;
	}

	public void setTimeNum(BigDecimal timeNum) {
		this.timeNum = timeNum;
	}
}
