/*
 * Holds the session, product information and key service that every cryptographic service
 * configuration carries. It also holds an enum that maps a usage preference to a primary and a
 * fallback cryptography type. Subclasses add service-specific fields and chain to the copy
 * constructor, so builders can hand out independent copies.
 */
package net.brilara.uptrust.service.cryptography.config;

import jakarta.mail.Session;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.uptrust.service.key.IKeyService;

/**
 * The override-able configuration of a generic cryptographic service.
 * 
 */
public class CryptographyServiceConfiguration {

	/**
	 * PGP_PREFERRED, for example, yields PGP from getCryptography and SMIME from
	 * getFallbackCryptography, while the two *_ONLY values fall back to NONE.
	 */
	public static enum ECryptographyUsage {
		PGP_ONLY, PGP_PREFERRED, SMIME_ONLY, SMIME_PREFERRED;

		public ECryptographyType getCryptography() {
			switch (this) {
			case PGP_ONLY:
			case PGP_PREFERRED:
				return ECryptographyType.PGP;
			case SMIME_ONLY:
			case SMIME_PREFERRED:
				return ECryptographyType.SMIME;
			// Reached only if a constant is added without a matching case here.
			default:
				throw new IllegalStateException("Unknown encryption type priority type encountered: " + this);
			}
		}

		public ECryptographyType getFallbackCryptography() {
			switch (this) {
			case PGP_ONLY:
			case SMIME_ONLY:
				return ECryptographyType.NONE;
			case PGP_PREFERRED:
				return ECryptographyType.SMIME;
			case SMIME_PREFERRED:
				return ECryptographyType.PGP;
			default:
				throw new IllegalStateException("Unknown encryption type priority type encountered: " + this);
			}
		}
	}

	private Session session;
	private ProductInformation productInfo;
	private IKeyService keyService;

	public CryptographyServiceConfiguration() {
	}

	/**
	 * Copies field references, so the copy shares the same Session, ProductInformation and
	 * IKeyService objects with the source.
	 */
	public CryptographyServiceConfiguration(final CryptographyServiceConfiguration config) {
		this.session = config.getSession();
		this.productInfo = config.getProductInfo();
		this.keyService = config.getKeyService();
	}

	public Session getSession() {
		return session;
	}

	public void setSession(final Session session) {
		this.session = session;
	}

	public ProductInformation getProductInfo() {
		return productInfo;
	}

	public void setProductInfo(final ProductInformation productInfo) {
		this.productInfo = productInfo;
	}

	public IKeyService getKeyService() {
		return keyService;
	}

	public void setKeyService(final IKeyService keyService) {
		this.keyService = keyService;
	}

}
