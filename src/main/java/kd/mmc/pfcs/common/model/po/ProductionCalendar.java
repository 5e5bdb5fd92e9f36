package kd.mmc.pfcs.common.model.po;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The calendar of one production line on one day (date at local midnight): total work hours and shifts.
 */
public class ProductionCalendar {

	private long calendarproductline;
	private Date date;
	private BigDecimal workHour;
	private List<ProductionShift> shiftList = new ArrayList<>();

	public long getCalendarproductline() {
		return calendarproductline;
	}

	public void setCalendarproductline(long calendarproductline) {
		this.calendarproductline = calendarproductline;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public BigDecimal getWorkHour() {
		return workHour;
	}

	public void setWorkHour(BigDecimal workHour) {
		this.workHour = workHour;
	}

	public List<ProductionShift> getShiftList() {
		return shiftList;
	}
}
