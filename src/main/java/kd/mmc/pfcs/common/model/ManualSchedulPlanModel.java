/*
 * The calculation's caller fills a row through the setters, and the getters hand back exactly what
 * was set, with no checks or conversion, so null means not set. id, endTime, shiftClassId,
 * scheduleLineId and scheduleDate have setters only and cannot be read back through this class.
 */
package kd.mmc.pfcs.common.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One schedule plan row as input of the capacity calculation.
 */
public class ManualSchedulPlanModel {

	private Long id;
	private Long materialId;
	private BigDecimal scheduleQty;
	private Date startTime;
	private Date endTime;
	private Long shiftClassId;
	private Long scheduleLineId;
	private Date scheduleDate;
	private Long proChangeRule;
	/**
	 * This is a free-form code string, kept as given.
	 */
	private String capacitytype;
	/**
	 * beatTime, beat and prepareHours are stored as given, with no unit conversion or scaling done
	 * here.
	 */
	private BigDecimal beatTime;
	private BigDecimal beat;
	private BigDecimal prepareHours;

	public void setId(Long id) {
		this.id = id;
	}

	public Long getMaterialId() {
		return materialId;
	}

	public void setMaterialId(Long materialId) {
		this.materialId = materialId;
	}

	public BigDecimal getScheduleQty() {
		return scheduleQty;
	}

	public void setScheduleQty(BigDecimal scheduleQty) {
		this.scheduleQty = scheduleQty;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public void setShiftClassId(Long shiftClassId) {
		this.shiftClassId = shiftClassId;
	}

	public void setScheduleLineId(Long scheduleLineId) {
		this.scheduleLineId = scheduleLineId;
	}

	public void setScheduleDate(Date scheduleDate) {
		this.scheduleDate = scheduleDate;
	}

	public Long getProChangeRule() {
		return proChangeRule;
	}

	public void setProChangeRule(Long proChangeRule) {
		this.proChangeRule = proChangeRule;
	}

	public String getCapacitytype() {
		return capacitytype;
	}

	public void setCapacitytype(String capacitytype) {
		this.capacitytype = capacitytype;
	}

	public BigDecimal getBeatTime() {
		return beatTime;
	}

	public void setBeatTime(BigDecimal beatTime) {
		this.beatTime = beatTime;
	}

	public BigDecimal getBeat() {
		return beat;
	}

	public void setBeat(BigDecimal beat) {
		this.beat = beat;
	}

	public BigDecimal getPrepareHours() {
		return prepareHours;
	}

	public void setPrepareHours(BigDecimal prepareHours) {
		this.prepareHours = prepareHours;
	}
}
