/*
 * Creates validation services with a PGP inline-check flag and S/MIME PKIX parameters on top of
 * the shared settings. from() sets only the inline flag from an ImmutableConfiguration, and
 * build() passes a copy obtained from getConfig().
 */
package net.brilara.uptrust.service.cryptography.config;

import java.security.cert.PKIXParameters;

import net.brilara.uptrust.service.cryptography.impl.ValidationService;

import org.apache.commons.configuration2.ImmutableConfiguration;

/**
 * A builder to create instances of the {@link ValidationService}.
 * 
 */
@SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
public class ValidationServiceBuilder
		extends ACryptographicServiceBuilder<ValidationService, ValidationServiceConfiguration, ValidationServiceBuilder> {

	private static final String PGP_CHECK_INLINE_KEY = "pgpCheckInline";

	public static final ValidationServiceBuilder empty() {
		return new ValidationServiceBuilder();
	}

	public static final ValidationServiceBuilder from(final ImmutableConfiguration config) {
		// A missing pgpCheckInline key yields false; PKIX parameters are not read here and stay
		// null until smimePkix is called.
		return ValidationServiceBuilder.empty().pgpCheckInline(config.getBoolean(PGP_CHECK_INLINE_KEY, false));
	}

	private ValidationServiceBuilder() {
		super(new ValidationServiceConfiguration());
	}

	/**
	 * Builds a new instance of the validation service.
	 */
	@Override
	public ValidationService build() {
		return new ValidationService(this.getConfig());
	}

	@Override
	public ValidationServiceConfiguration getConfig() {
		return new ValidationServiceConfiguration(this.config);
	}

	public ValidationServiceBuilder pgpCheckInline(final boolean inline) {
		this.config.setPgpCheckInline(inline);
		return this;
	}

	/**
	 * The given PKIXParameters object is stored as is, and each copied configuration refers to
	 * that same object.
	 */
	public ValidationServiceBuilder smimePkix(final PKIXParameters pkix) {
		this.config.setSmimePkix(pkix);
		return this;
	}

}
