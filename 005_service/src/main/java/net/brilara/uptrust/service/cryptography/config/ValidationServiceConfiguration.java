/*
 * Extends the shared configuration with the PGP inline-check flag and the PKIX parameters used for
 * S/MIME validation.
 */
package net.brilara.uptrust.service.cryptography.config;

import java.security.cert.PKIXParameters;

/**
 * The configuration of the validation service.
 * 
 */
public class ValidationServiceConfiguration extends CryptographyServiceConfiguration {

	private boolean pgpCheckInline = false;
	private PKIXParameters smimePkix;

	public ValidationServiceConfiguration() {
	}

	public ValidationServiceConfiguration(final ValidationServiceConfiguration config) {
		super(config);
		this.pgpCheckInline = config.isPgpCheckInline();
		// Only the reference is copied, so the copy and the source share one PKIXParameters
		// instance, and changes to it show in both.
		this.smimePkix = config.getSmimePkix();
	}

	public boolean isPgpCheckInline() {
		return pgpCheckInline;
	}

	public void setPgpCheckInline(final boolean pgpCheckInline) {
		this.pgpCheckInline = pgpCheckInline;
	}

	public PKIXParameters getSmimePkix() {
		return smimePkix;
	}

	public void setSmimePkix(final PKIXParameters smimePkix) {
		this.smimePkix = smimePkix;
	}

}
