/*
 * Default fallback-key settings: the fallback email address constant, and the feature enabled.
 */
package net.brilara.uptrust.service.config.defaults;

public final class FallbackKeyDefaults {
	public static final String FALLBACK_EMAIL = "__fallback@uptrust.email";
	public static final boolean ENABLED = true;
	
	/**
	 * Do not instantiate.
	 */
	private FallbackKeyDefaults() {}
}
