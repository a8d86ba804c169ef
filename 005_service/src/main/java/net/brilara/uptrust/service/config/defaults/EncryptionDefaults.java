/*
 * Integer defaults for encryption: PGP symmetric key algorithm -1, S/MIME symmetric key size 0.
 */
package net.brilara.uptrust.service.config.defaults;

public final class EncryptionDefaults {
	public static final int PGP_SYMMETRIC_KEY_ALGORITHM = -1;
	public static final int SMIME_SYMMETRIC_KEY_SIZE = 0;
	
	/**
	 * Do not instantiate.
	 */
	private EncryptionDefaults() {}
}
