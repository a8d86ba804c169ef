/*
 * Fluent builder that collects a forwarding domain and an encoder into a configuration and creates
 * SrsService from it.
 */
package net.brilara.uptrust.service.srs;

import net.brilara.uptrust.service.password.IPasswordEncoder;

import org.apache.commons.configuration2.ImmutableConfiguration;

/**
 * SRS builder.
 */
public class SrsServiceBuilder {

	private final SrsServiceConfiguration config;

	public static final SrsServiceBuilder empty() {
		return new SrsServiceBuilder();
	}

	/**
	 * The given configuration is not read; the result equals empty().
	 */
	public static final SrsServiceBuilder from(final ImmutableConfiguration config) {
		return empty();
	}

	private SrsServiceBuilder() {
		config = new SrsServiceConfiguration();
	}

	public SrsService build() {
		// Copies the configuration, so later setter calls on this builder do not affect services
		// already built.
		return new SrsService(new SrsServiceConfiguration(config));
	}

	public SrsServiceBuilder domain(final String domain) {
		config.setDomain(domain);
		return this;
	}

	public SrsServiceBuilder encodePasswordWith(final IPasswordEncoder encoder) {
		config.setPasswordEncoder(encoder);
		return this;
	}
}
