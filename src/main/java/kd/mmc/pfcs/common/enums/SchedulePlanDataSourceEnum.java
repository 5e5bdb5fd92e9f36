package kd.mmc.pfcs.common.enums;

/**
 * Data source of a schedule plan (datasource): adjusted with an order, fine-tuned without an order, or added by hand.
 */
public enum SchedulePlanDataSourceEnum {
	ADJUST_HAVE_ORDER("B"), ADJUST_NO_ORDER("C"), INSERT("D");

	private final String value;

	SchedulePlanDataSourceEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
