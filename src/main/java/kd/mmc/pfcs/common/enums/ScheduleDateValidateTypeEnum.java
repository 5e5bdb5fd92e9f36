package kd.mmc.pfcs.common.enums;

/**
 * Schedule-date validation mode (bill parameter scheduledatevalidatetype).
 */
public enum ScheduleDateValidateTypeEnum {
	FORCE("A");

	private final String value;

	ScheduleDateValidateTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
