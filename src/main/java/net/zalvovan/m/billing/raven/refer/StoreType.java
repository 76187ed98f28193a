package net.zalvovan.m.billing.raven.refer;

/**
 * <code>{@value}</code>
 * 스토어 타입. getType() is the store type string that IAP.createIAP and the servers use.
 */
public enum StoreType {
	/**
	 * "GOOGLE" differs from the constant name, so pass getType(), not name().
	 */
	GooglePlay("GOOGLE");

	private final String type;

	StoreType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
