/*
 * Default key server timeout in milliseconds: 20000, which is 20 seconds.
 */
package net.brilara.uptrust.service.config.defaults;

public final class KeyServerDefaults {
	public static final int TIMEOUT_MS = 20000;
	
	/**
	 * Do not instantiate.
	 */
	private KeyServerDefaults() {}
}
