package kd.mmc.pfcs.common.enums;

/**
 * Schedule granularity (granularity): by shift (CLASS) or by day (DAY, all shifts merged into shift 0).
 */
public enum ScheduleGranularityEnum {
	CLASS("A"), DAY("B");

	private final String value;

	ScheduleGranularityEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
