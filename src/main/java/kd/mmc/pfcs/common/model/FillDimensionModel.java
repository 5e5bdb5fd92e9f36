package kd.mmc.pfcs.common.model;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * A dynamic grid column of the workbench: its key (formId), caption, field type, whether it is a
 * week column, and the calendar day it shows.
 */
public class FillDimensionModel {

	private String formId;
	private String caption;
	private Field field;
	private Boolean isWeekColumn;
	private ManualWorkCalendarModel manualWorkCalendarModel;

	public FillDimensionModel(String formId, String caption, Field field) {
		this.formId = formId;
		this.caption = caption;
		this.field = field;
	}

	public String getFormId() {
		return formId;
	}

	public String getCaption() {
		return caption;
	}

	public Field getField() {
		return field;
	}

	public Boolean getIsWeekColumn() {
		return isWeekColumn;
	}

	public void setIsWeekColumn(Boolean isWeekColumn) {
		this.isWeekColumn = isWeekColumn;
	}

	public ManualWorkCalendarModel getManualWorkCalendarModel() {
		return manualWorkCalendarModel;
	}

	public void setManualWorkCalendarModel(ManualWorkCalendarModel manualWorkCalendarModel) {
		this.manualWorkCalendarModel = manualWorkCalendarModel;
	}
}
