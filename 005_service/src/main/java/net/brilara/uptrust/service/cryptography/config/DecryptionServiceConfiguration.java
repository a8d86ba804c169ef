/*
 * Extends the shared configuration with the PGP inline-check flag and binary regex used by
 * decryption, and copies both in its copy constructor.
 */
package net.brilara.uptrust.service.cryptography.config;

/**
 * The configuration of the decryption service.
 * 
 */
public class DecryptionServiceConfiguration extends CryptographyServiceConfiguration {

	private boolean pgpCheckInline = false;
	/**
	 * Null unless set; DecryptionServiceBuilder.from leaves it null when the key is missing.
	 */
	private String pgpBinaryRegex;

	public DecryptionServiceConfiguration() {
	}

	public DecryptionServiceConfiguration(final DecryptionServiceConfiguration config) {
		super(config);
		this.pgpCheckInline = config.isPgpCheckInline();
		this.pgpBinaryRegex = config.getPgpBinaryRegex();
	}

	public boolean isPgpCheckInline() {
		return pgpCheckInline;
	}

	public void setPgpCheckInline(final boolean pgpCheckInline) {
		this.pgpCheckInline = pgpCheckInline;
	}

	public String getPgpBinaryRegex() {
		return pgpBinaryRegex;
	}

	public void setPgpBinaryRegex(final String pgpBinaryRegex) {
		this.pgpBinaryRegex = pgpBinaryRegex;
	}

}
