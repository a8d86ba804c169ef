/*
 * Mutable holder of the forwarding domain and encoder that SrsService reads. The copy constructor
 * copies both references, giving SrsServiceBuilder a separate snapshot; passing null to it throws
 * NullPointerException.
 */
package net.brilara.uptrust.service.srs;

import net.brilara.uptrust.service.password.IPasswordEncoder;

/**
 * SRS configuration.
 */
public class SrsServiceConfiguration {
	private String domain;
	private IPasswordEncoder passwordEncoder;

	public SrsServiceConfiguration() {
		// empty
	}

	public SrsServiceConfiguration(final SrsServiceConfiguration config) {
		setDomain(config.getDomain());
		setPasswordEncoder(config.getPasswordEncoder());
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(final String domain) {
		this.domain = domain;
	}

	public IPasswordEncoder getPasswordEncoder() {
		return passwordEncoder;
	}

	public void setPasswordEncoder(final IPasswordEncoder passwordEncoder) {
		this.passwordEncoder = passwordEncoder;
	}
}
