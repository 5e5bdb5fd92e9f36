package kd.mmc.pfcs.common.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One production line on one day: line id, the day's local midnight (epoch millis), whether it is
 * a working day, and the day's shifts.
 */
public class ManualWorkCalendarModel {

	private long proLineId;
	private long date;
	private boolean workDay;
	private List<ManualShiftModel> shiftModels = new ArrayList<>();

	public ManualWorkCalendarModel() {
	}

	/**
	 * Builds the day from a shift system (mpdm_classsystem). Day types "1" (working day) and "4"
	 * (no calendar) are working days; a working day gets one shift per distinct "shift" of the
	 * shift system's entry rows, in first-seen order, any other day none.
	 */
	public ManualWorkCalendarModel(DynamicObject shiftSystem, Date date, String dayType, Long lineId) {
		this.proLineId = lineId;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		this.date = calendar.getTimeInMillis();
		this.workDay = "1".equals(dayType) || "4".equals(dayType);
		if (workDay) {
			Map<Long, List<DynamicObject>> shiftRows = new LinkedHashMap<>();
			for (DynamicObject row : shiftSystem.getDynamicObjectCollection("entryentity")) {
				shiftRows.computeIfAbsent(row.getLong("shift.id"), k -> new ArrayList<>()).add(row);
			}
			for (List<DynamicObject> rows : shiftRows.values()) {
				shiftModels.add(new ManualShiftModel(rows, true));
			}
		}
	}

	public long getProLineId() {
		return proLineId;
	}

	public void setProLineId(long proLineId) {
		this.proLineId = proLineId;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public boolean isWorkDay() {
		return workDay;
	}

	public void setWorkDay(boolean workDay) {
		this.workDay = workDay;
	}

	public List<ManualShiftModel> getShiftModels() {
		return shiftModels;
	}

	public void setShiftModels(List<ManualShiftModel> shiftModels) {
		this.shiftModels = shiftModels;
	}
}
