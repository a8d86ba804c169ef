package net.brilara.uptrust.service.config.defaults;

/**
 * Used when not configured: inline PGP checking is off during validation.
 */
public final class ValidationDefaults {
	public static final boolean PGP_CHECK_INLINE = false;
	
	/**
	 * Do not instantiate.
	 */
	private ValidationDefaults() {}
}
