package kd.mmc.pfcs.common.model;

import java.util.Date;

/**
 * One schedule date: the date, its text (yy/M/d) and its text with the weekday name.
 */
public class ManualDateModel {

	private Date date;
	private String dateStr;
	private String dateOfWeekStr;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getDateStr() {
		return dateStr;
	}

	public void setDateStr(String dateStr) {
		this.dateStr = dateStr;
	}

	public void setDateOfWeekStr(String dateOfWeekStr) {
		this.dateOfWeekStr = dateOfWeekStr;
	}

	public String getDateOfWeekStr() {
		return dateOfWeekStr;
	}
}
