package kd.mmc.pfcs.common.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One write-back unit (an order, or a merge key when orderId is 0, on one schedule line): the
 * quantity to write back, its plans and the logged plan and order changes.
 */
public class PlanWriteBackOrderModel {

	private long orderId;
	private long scheduleLineId;
	private String mergeKey;
	private BigDecimal scheduleQty;
	private List<DynamicObject> planDynList = new ArrayList<>();
	private final List<PlanWriteBackOrderDetailModel> planDetailList = new ArrayList<>();
	private final List<PlanWriteBackOrderDetailModel> orderDetailList = new ArrayList<>();

	public long getOrderId() {
		return orderId;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	public long getScheduleLineId() {
		return scheduleLineId;
	}

	public void setScheduleLineId(long scheduleLineId) {
		this.scheduleLineId = scheduleLineId;
	}

	public String getMergeKey() {
		return mergeKey;
	}

	public void setMergeKey(String mergeKey) {
		this.mergeKey = mergeKey;
	}

	public BigDecimal getScheduleQty() {
		return scheduleQty;
	}

	public void setScheduleQty(BigDecimal scheduleQty) {
		this.scheduleQty = scheduleQty;
	}

	public List<DynamicObject> getPlanDynList() {
		return planDynList;
	}

	public void setPlanDynList(List<DynamicObject> planDynList) {
		this.planDynList = planDynList;
	}

	public List<PlanWriteBackOrderDetailModel> getPlanDetailList() {
		return planDetailList;
	}

	public List<PlanWriteBackOrderDetailModel> getOrderDetailList() {
		return orderDetailList;
	}

	/** The bill numbers ("billno") of the plans. */
	public List<String> getPlanNoList() {
		List<String> planNoList = new ArrayList<>(planDynList.size());
		for (DynamicObject planDyn : planDynList) {
			planNoList.add(planDyn.getString("billno"));
		}
		return planNoList;
	}
}
