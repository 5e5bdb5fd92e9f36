package kd.mmc.pfcs.common.model;

/**
 * Display parameters of the manual-schedule workbench: how it was opened ("line" = from a
 * production line, else by date), the opened node (line id or yy/M/d date), the computation
 * parameter id and whether shifts are merged per day.
 */
public class ManualScheduleShowParamModel {

	private String openType;
	private String openNodeId;
	private Long paramId;
	private boolean dayModel;

	public String getOpenType() {
		return openType;
	}

	public void setOpenType(String openType) {
		this.openType = openType;
	}

	public String getOpenNodeId() {
		return openNodeId;
	}

	public void setOpenNodeId(String openNodeId) {
		this.openNodeId = openNodeId;
	}

	public Long getParamId() {
		return paramId;
	}

	public void setParamId(Long paramId) {
		this.paramId = paramId;
	}

	public boolean isDayModel() {
		return dayModel;
	}

	public void setDayModel(boolean dayModel) {
		this.dayModel = dayModel;
	}
}
