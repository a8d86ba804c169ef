/*
 * Creates extraction services; the configuration holds only the shared session, product
 * information and key service, which are set through the inherited builder methods.
 */
package net.brilara.uptrust.service.cryptography.config;

import net.brilara.uptrust.service.cryptography.impl.ExtractionService;

import org.apache.commons.configuration2.ImmutableConfiguration;

/**
 * A builder to create instances of the {@link ExtractionService}.
 * 
 */
public class ExtractionServiceBuilder
		extends ACryptographicServiceBuilder<ExtractionService, ExtractionServiceConfiguration, ExtractionServiceBuilder> {

	public static final ExtractionServiceBuilder empty() {
		return new ExtractionServiceBuilder();
	}

	/**
	 * Reads nothing from the given configuration, so the result equals empty().
	 */
	public static final ExtractionServiceBuilder from(final ImmutableConfiguration config) {
		return ExtractionServiceBuilder.empty();
	}

	private ExtractionServiceBuilder() {
		super(new ExtractionServiceConfiguration());
	}

	/**
	 * Builds a new instance of the extraction service.
	 */
	@Override
	public ExtractionService build() {
		return new ExtractionService(this.getConfig());
	}

	@Override
	public ExtractionServiceConfiguration getConfig() {
		// Each call returns a new copy, so a built service does not see later builder changes.
		return new ExtractionServiceConfiguration(this.config);
	}

}
