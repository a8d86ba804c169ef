/*
 * Adds no fields; its copy constructor copies just the inherited session, product information and
 * key service.
 */
package net.brilara.uptrust.service.cryptography.config;

/**
 * The configuration of the extraction service.
 * 
 */
public class ExtractionServiceConfiguration extends CryptographyServiceConfiguration {

	public ExtractionServiceConfiguration() {
	}

	public ExtractionServiceConfiguration(final ExtractionServiceConfiguration config) {
		super(config);
	}

}
