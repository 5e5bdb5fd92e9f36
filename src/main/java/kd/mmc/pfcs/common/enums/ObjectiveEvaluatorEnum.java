package kd.mmc.pfcs.common.enums;

/**
 * Evaluation items of a schedule solution: the stored item code (value) and the score key used in
 * a solution's score description (key).
 */
public enum ObjectiveEvaluatorEnum {
	ONTIME("A", "ontime"), LOADBALANCE("B", "loadbalance"), CHANGEOVER("C", "changeover");

	private final String value;
	private final String key;

	ObjectiveEvaluatorEnum(String value, String key) {
		this.value = value;
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/** The item with this code, or null when the code is unknown. */
	public static ObjectiveEvaluatorEnum getByValue(String value) {
		for (ObjectiveEvaluatorEnum item : values()) {
			if (item.value.equals(value)) {
				return item;
			}
		}
		return null;
	}
}
