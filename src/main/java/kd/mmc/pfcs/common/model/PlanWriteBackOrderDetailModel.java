package kd.mmc.pfcs.common.model;

import java.math.BigDecimal;

/**
 * Quantity change of one plan or pending order during write-back: bill number, quantity after and before,
 * in the order the write-back passes them.
 */
public class PlanWriteBackOrderDetailModel {

	private final String billNo;
	private final BigDecimal beforeQty;
	private final BigDecimal afterQty;

	public PlanWriteBackOrderDetailModel(String billNo, BigDecimal afterQty, BigDecimal beforeQty) {
		this.billNo = billNo;
		this.beforeQty = beforeQty;
		this.afterQty = afterQty;
	}

	public String getBillNo() {
		return billNo;
	}

	public BigDecimal getBeforeQty() {
		return beforeQty;
	}

	public BigDecimal getAfterQty() {
		return afterQty;
	}
}
