package net.brilara.uptrust.service.cryptography.impl;

import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.uptrust.service.cryptography.ICryptographyService;
import net.brilara.uptrust.service.cryptography.config.CryptographyServiceConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the superclass for all encryption, decryption, extraction and signing
 * services.
 *
 * @param <R> the type of the service's result
 * @param <C> the type of the service's configuration
 */
public class CryptographicService<R extends ICryptographyService.CryptographyResult, C extends CryptographyServiceConfiguration>
		implements ICryptographyService {

	/**
	 * getClass() names the logger after the concrete subclass, so log lines show which service
	 * wrote them.
	 */
	private final Logger log = LoggerFactory.getLogger(this.getClass());

	private final C config;

	/**
	 * Constructor.
	 * 
	 * @param config the configuration of this service
	 */
	protected CryptographicService(final C config) {
		this.config = config;
		// Rejecting a null configuration here means getConfig() never returns null afterwards.
		if (this.config == null)
			throw new IllegalArgumentException("Configuration must not be null.");
	}

	/**
	 * Returns the logger. Can be used by subclasses.
	 *
	 * @return the logger.
	 */
	protected Logger getLog() {
		return log;
	}

	/**
	 * Returns the configuration of this service. Can be used by subclasses.
	 * 
	 * @return the configuration.
	 */
	protected C getConfig() {
		return config;
	}

	/**
	 * Provides a key from the configured key service.
	 *
	 * @param keyFor  the object to retrieve the key for, e.g. an e-Mail address as
	 *                a {@link String} or a key ID
	 * @param keyType the class of the key to provide
	 *
	 * @param <T>     the type of the key to retrieve
	 * @return the key for the given object.
	 */
	protected <T extends ICryptographyKey<?>> T provideKey(final Object keyFor, final Class<T> keyType) {
		// What keyFor must be depends on the caller: an e-mail string, a PGP key ID or an S/MIME
		// recipient ID. keyType selects the kind of key.
		return this.getConfig().getKeyService().getKey(keyFor, keyType);
	}

}
