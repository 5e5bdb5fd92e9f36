package kd.mmc.pfcs.common.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.pfcs.common.enums.schedule.WorkHourUnitEnum;

/**
 * One shift of a calendar day: shift id, start and end (seconds after midnight) and work time in hours.
 */
public class ManualShiftModel {

	private static final long SECONDS_OF_DAY = 86400L;

	private long shiftId;
	private long startTime;
	private long endTime;
	private BigDecimal workTime;

	/**
	 * Builds the shift from its entry rows. The rows reference the shift through "shift" when they
	 * come from a shift system, else through "shitfwork" (stored calendar rows). A row whose end is
	 * not after its start ends the next day.
	 */
	public ManualShiftModel(List<DynamicObject> rows, boolean fromShiftSystem) {
		String shiftField = fromShiftSystem ? "shift" : "shitfwork";
		shiftId = rows.get(0).getLong(shiftField + ".id");
		startTime = rows.get(0).getLong("starttime");
		endTime = rows.get(rows.size() - 1).getLong("endtime");
		long seconds = 0L;
		for (DynamicObject row : rows) {
			long start = row.getLong("starttime");
			long end = row.getLong("endtime");
			seconds += end > start ? end - start : end - start + SECONDS_OF_DAY;
		}
		workTime = BigDecimal.valueOf(seconds).divide(WorkHourUnitEnum.HOUR.getTime(), 2, RoundingMode.HALF_UP);
	}

	public long getShiftId() {
		return shiftId;
	}

	public void setShiftId(long shiftId) {
		this.shiftId = shiftId;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public BigDecimal getWorkTime() {
		return workTime;
	}

	public void setWorkTime(BigDecimal workTime) {
		this.workTime = workTime;
	}
}
