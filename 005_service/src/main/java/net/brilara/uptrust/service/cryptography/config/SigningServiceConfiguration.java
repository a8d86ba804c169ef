/*
 * Adds no fields; its copy constructor copies just the inherited session, product information and
 * key service.
 */
package net.brilara.uptrust.service.cryptography.config;

/**
 * The configuration of the signing service.
 * 
 */
public class SigningServiceConfiguration extends CryptographyServiceConfiguration {

	public SigningServiceConfiguration() {
	}

	public SigningServiceConfiguration(final SigningServiceConfiguration config) {
		super(config);
	}

}
