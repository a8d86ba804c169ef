/*
 * Creates decryption services from a DecryptionServiceConfiguration that it fills in, either field
 * by field after empty() or from an ImmutableConfiguration via from(). Each build() hands the
 * service a fresh copy of the configuration, so the builder can keep being changed and reused
 * afterwards.
 */
package net.brilara.uptrust.service.cryptography.config;

import net.brilara.uptrust.service.cryptography.impl.DecryptionService;

import org.apache.commons.configuration2.ImmutableConfiguration;

/**
 * A builder to create instances of the {@link DecryptionService}.
 * 
 */
@SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
public class DecryptionServiceBuilder
		extends ACryptographicServiceBuilder<DecryptionService, DecryptionServiceConfiguration, DecryptionServiceBuilder> {

	private static final String PGP_CHECK_INLINE_KEY = "pgpCheckInline";
	private static final String PGP_BINARY_REGEX_KEY = "pgpBinaryRegex";

	public static final DecryptionServiceBuilder empty() {
		return new DecryptionServiceBuilder();
	}

	/**
	 * Absent keys give false for inline checking and null for the regex. Session, product
	 * information and key service are not read here and stay null until they are set through the
	 * inherited setters.
	 */
	public static final DecryptionServiceBuilder from(final ImmutableConfiguration config) {
		return DecryptionServiceBuilder.empty()
				.pgpCheckInline(config.getBoolean(PGP_CHECK_INLINE_KEY, false))
				.pgpBinaryRegex(config.getString(PGP_BINARY_REGEX_KEY, null));
	}

	private DecryptionServiceBuilder() {
		super(new DecryptionServiceConfiguration());
	}

	/**
	 * Builds a new instance of the decryption service.
	 */
	@Override
	public DecryptionService build() {
		return new DecryptionService(this.getConfig());
	}

	@Override
	public DecryptionServiceConfiguration getConfig() {
		return new DecryptionServiceConfiguration(this.config);
	}

	public DecryptionServiceBuilder pgpCheckInline(final boolean inline) {
		this.config.setPgpCheckInline(inline);
		return this;
	}

	public DecryptionServiceBuilder pgpBinaryRegex(final String regex) {
		this.config.setPgpBinaryRegex(regex);
		return this;
	}

}
