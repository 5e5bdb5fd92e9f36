package kd.mmc.pfcs.common.enums;

/**
 * Row status of unsaved manual-schedule rows (rowstatus): inserted, updated or deleted.
 */
public enum ManualDetailStatusEnum {
	INSERT("A"), UPDATE("B"), DELETE("C");

	private final String value;

	ManualDetailStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
