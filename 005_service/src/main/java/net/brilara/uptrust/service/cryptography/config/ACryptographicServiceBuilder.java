package net.brilara.uptrust.service.cryptography.config;

import jakarta.mail.Session;

import net.brilara.cryptography.version.ProductInformation;
import net.brilara.uptrust.service.cryptography.ICryptographyService;
import net.brilara.uptrust.service.key.IKeyService;

/**
 * The base builder implementation for all cryptographic service builder.
 * 
 * @param <SERVICE> the service type to build.
 * @param <CONFIG>  the configuration of the service type to build.
 */
public abstract class ACryptographicServiceBuilder<SERVICE extends ICryptographyService, CONFIG extends CryptographyServiceConfiguration, SELF extends ACryptographicServiceBuilder<SERVICE, CONFIG, SELF>> {

	/**
	 * Working configuration changed in place by every setter. Subclasses hand out copies through
	 * getConfig(), so setter calls made after build() do not reach services already built.
	 */
	protected final CONFIG config;

	/**
	 * The instance is stored as given, not copied. Each builder passes a fresh configuration here.
	 */
	protected ACryptographicServiceBuilder(final CONFIG config) {
		this.config = config;
	}

	/**
	 * Builds a new instance of the given service type.
	 * 
	 * @return the new service instance.
	 */
	public abstract SERVICE build();

	/**
	 * Gets a new instance of the properly casted service configuration.
	 * 
	 * @return the configuration instance.
	 */
	public abstract CONFIG getConfig();

	/**
	 * Sets the session.
	 * 
	 * @param session the new session.
	 * @return this builder.
	 */
	public SELF session(final Session session) {
		this.config.setSession(session);
		// Unchecked cast. It holds only when a subclass names itself as SELF, as every builder
		// here does.
		return (SELF) this;
	}

	/**
	 * Sets the product information.
	 * 
	 * @param info the new product information.
	 * @return this builder.
	 */
	public SELF productInfo(final ProductInformation info) {
		this.config.setProductInfo(info);
		return (SELF) this;
	}

	/**
	 * Sets the key service.
	 * 
	 * @param keyService the new key service.
	 * @return this builder.
	 */
	public SELF keyService(final IKeyService keyService) {
		this.config.setKeyService(keyService);
		return (SELF) this;
	}
}
