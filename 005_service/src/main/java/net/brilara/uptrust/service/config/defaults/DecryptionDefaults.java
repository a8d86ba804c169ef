/*
 * Default for decryption: PGP inline checking is off.
 */
package net.brilara.uptrust.service.config.defaults;

public final class DecryptionDefaults {
	public static final boolean PGP_CHECK_INLINE = false;
	
	/**
	 * Do not instantiate.
	 */
	private DecryptionDefaults() {}
}
