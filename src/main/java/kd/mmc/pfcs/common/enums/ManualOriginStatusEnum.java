package kd.mmc.pfcs.common.enums;

/**
 * Data source of a pending order (datasource); NONSOURCE marks orders without a source document.
 */
public enum ManualOriginStatusEnum {
	NONSOURCE("C");

	private final String value;

	ManualOriginStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
