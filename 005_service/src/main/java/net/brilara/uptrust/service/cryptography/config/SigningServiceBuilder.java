/*
 * Creates signing services from a configuration that holds only the shared session, product
 * information and key service, which are set through the inherited builder methods.
 */
package net.brilara.uptrust.service.cryptography.config;

import net.brilara.uptrust.service.cryptography.impl.SigningService;

import org.apache.commons.configuration2.ImmutableConfiguration;

/**
 * A builder to create instances of the {@link SigningService}.
 * 
 */
public class SigningServiceBuilder extends ACryptographicServiceBuilder<SigningService, SigningServiceConfiguration, SigningServiceBuilder> {

	public static final SigningServiceBuilder empty() {
		return new SigningServiceBuilder();
	}

	/**
	 * Ignores the given configuration and returns the same result as empty().
	 */
	public static final SigningServiceBuilder from(final ImmutableConfiguration config) {
		return SigningServiceBuilder.empty();
	}

	private SigningServiceBuilder() {
		super(new SigningServiceConfiguration());
	}

	/**
	 * Builds a new instance of the signing service.
	 */
	@Override
	public SigningService build() {
		return new SigningService(this.getConfig());
	}

	@Override
	public SigningServiceConfiguration getConfig() {
		// A fresh copy per call keeps built services apart from later builder changes.
		return new SigningServiceConfiguration(this.config);
	}

}
