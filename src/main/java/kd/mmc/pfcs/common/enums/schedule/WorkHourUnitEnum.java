package kd.mmc.pfcs.common.enums.schedule;

import java.math.BigDecimal;

/**
 * Time unit of work hours: A hour, B minute, C second. getTime() is the number of seconds per unit.
 */
public enum WorkHourUnitEnum {
	HOUR("A", 3600), MINUTE("B", 60), SECOND("C", 1);

	private final String code;
	private final BigDecimal time;

	WorkHourUnitEnum(String code, int seconds) {
		this.code = code;
		this.time = BigDecimal.valueOf(seconds);
	}

	public BigDecimal getTime() {
		return time;
	}

	/** The unit with this code; hours for null or unknown codes. */
	public static WorkHourUnitEnum get(String code) {
		for (WorkHourUnitEnum unit : values()) {
			if (unit.code.equals(code)) {
				return unit;
			}
		}
		return HOUR;
	}
}
