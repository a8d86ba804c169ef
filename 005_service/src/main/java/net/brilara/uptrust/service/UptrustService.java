/*
 * Implements the central facade by building each sub-service lazily, on first access, from a
 * subtree of the hierarchical configuration, and then caching it in a field. Most builders receive
 * the shared product information, mail session and key service. Asking for the decryption service
 * first therefore also creates the key service and, through it, the password service. Creating the
 * key service also records the fallback email that checkFallbackKey depends on. The configured
 * domain list feeds both the responsibility predicate given to the key service and the primary
 * domain used for SRS.
 */
package net.brilara.uptrust.service;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.security.KeyStore;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.function.Predicate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.mail.visitor.specific.DetectCryptographyVisitor;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientId;
import net.brilara.uptrust.service.authresult.IDkimService;
import net.brilara.uptrust.service.authresult.ISpfService;
import net.brilara.uptrust.service.authresult.config.DkimServiceBuilder;
import net.brilara.uptrust.service.authresult.config.SpfServiceBuilder;
import net.brilara.uptrust.service.cryptography.IDecryptionService;
import net.brilara.uptrust.service.cryptography.IEncryptionService;
import net.brilara.uptrust.service.cryptography.IExtractionService;
import net.brilara.uptrust.service.cryptography.ISigningService;
import net.brilara.uptrust.service.cryptography.IValidationService;
import net.brilara.uptrust.service.cryptography.config.DecryptionServiceBuilder;
import net.brilara.uptrust.service.cryptography.config.DecryptionServiceConfiguration;
import net.brilara.uptrust.service.cryptography.config.EncryptionServiceBuilder;
import net.brilara.uptrust.service.cryptography.config.ExtractionServiceBuilder;
import net.brilara.uptrust.service.cryptography.config.SigningServiceBuilder;
import net.brilara.uptrust.service.cryptography.config.ValidationServiceBuilder;
import net.brilara.uptrust.service.decorator.DecoratorServiceBuilder;
import net.brilara.uptrust.service.decorator.IDecoratorService;
import net.brilara.uptrust.service.key.IKeyService;
import net.brilara.uptrust.service.key.KeyService;
import net.brilara.uptrust.service.key.KeyServiceBuilder;
import net.brilara.uptrust.service.key.KeyServiceConfiguration;
import net.brilara.uptrust.service.license.ILicenseService;
import net.brilara.uptrust.service.license.LicenseServiceBuilder;
import net.brilara.uptrust.service.license.LicenseValidationKey;
import net.brilara.uptrust.service.password.IPasswordService;
import net.brilara.uptrust.service.password.PasswordService;
import net.brilara.uptrust.service.srs.ISrsService;
import net.brilara.uptrust.service.srs.SrsServiceBuilder;

import org.apache.commons.configuration2.BaseHierarchicalConfiguration;
import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration;
import org.apache.commons.configuration2.tree.ImmutableNode;
import org.apache.james.jdkim.api.PublicKeyRecordRetriever;
import org.apache.james.jdkim.impl.DNSPublicKeyRecordRetriever;
import org.apache.james.jdkim.impl.MultiplexingPublicKeyRecordRetriever;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UptrustService implements IUptrustService {
	private static final Logger LOG = LoggerFactory.getLogger(UptrustService.class);

	private static final String ENABLED_KEY = "enabled";
	private static final String LICENSE_KEY = "license";
	private static final String KEY_MANAGEMENT_KEY = "keyManagement";
	private static final String DECORATION_SETTINGS_KEY = "decoration";
	private static final String DKIM_SETTINGS_KEY = "dkim";
	private static final String DECRYPTION_SETTINGS_KEY = "cryptography.decryption";
	private static final String ENCRYPTION_SETTINGS_KEY = "cryptography.encryption";
	private static final String SIGNING_SETTINGS_KEY = "cryptography.signing";
	private static final String VALIDATION_SETTINGS_KEY = "cryptography.validation";
	private static final String EXTRACTION_SETTINGS_KEY = "cryptography.extraction";
	/**
	 * Path of the repeated domain entries; each entry's text is either a domain or an address
	 * containing '@'.
	 */
	private static final String DOMAINS_KEY = "domainlist.domain";
	/**
	 * Attribute under a domain entry that marks it as the gateway domain.
	 */
	private static final String DOMAIN_PRIMARY_KEY = "[@gateway]";

	private final HierarchicalConfiguration<ImmutableNode> config;
	private final Session session;
	private final ProductInformation productInfo;
	/**
	 * Fixed at construction. The "enabled" key defaults to true, so a missing key leaves the
	 * service active.
	 */
	private final boolean disabled;

	/**
	 * Null until getPrimaryDomain first runs. After that it holds an Optional that is cached even
	 * when empty, so the lookup and its warning happen only once.
	 */
	private Optional<String> primaryDomain;

	/**
	 * Set only as a side effect of creating the key service; null means none is configured or the
	 * key service has not been built yet.
	 */
	private String fallbackEmail;
	/**
	 * Each lazily created sub-service stays null until its getter first runs and is then reused.
	 */
	private IKeyService keyService;
	private IDecryptionService decryptionService;
	private IEncryptionService encryptionService;
	private ISigningService signingService;
	private IValidationService validationService;
	private IExtractionService extractionService;
	private IDecoratorService decoratorService;
	private IDkimService dkimService;
	private ISpfService spfService;
	private ISrsService srsService;
	private IPasswordService passwordService;
	private ILicenseService licenseService;

	/**
	 * Only reads the enabled flag and loads the security provider; every sub-service is built
	 * later, on demand.
	 */
	public UptrustService(final HierarchicalConfiguration<ImmutableNode> config, final ProductInformation productInfo, final Session session) {
		this.config = config;
		this.productInfo = productInfo;
		this.session = session;
		this.disabled = !config.getBoolean(ENABLED_KEY, true);

		// Make sure Bouncycastle is running
		SecurityUtil.getProvider();
	}

	@Override
	public HierarchicalConfiguration<ImmutableNode> getConfig() {
		return config;
	}

	/**
	 * Returns the subtree at key as an immutable view. When no configuration key starts with that
	 * prefix it returns an empty configuration instead, so builders always get a non-null
	 * configuration even for missing sections.
	 */
	private final ImmutableHierarchicalConfiguration configurationAtOrEmpty(final String key) {
		ImmutableHierarchicalConfiguration config;
		if (this.config.getKeys(key).hasNext()) {
			config = this.config.immutableConfigurationAt(key);
		} else {
			config = new BaseHierarchicalConfiguration();
		}
		return config;
	}

	@Override
	public boolean isDisabled() {
		return disabled;
	}

	@Override
	public ECryptographyType determineCryptography(final MimeMessage msg) {
		final DetectCryptographyVisitor visitor = getDetectCryptoVisitor();
		try {
			visitor.visit(msg);
		} catch (final Exception ex) {
			LOG.error("Could not determine cryptography of message with ID \"" + MessageUtil.getMessageId(msg) + "\". Error message: " + ex.getMessage(), ex);
			return ECryptographyType.NONE;
		}
		return visitor.getResult();
	}

	@Override
	public boolean checkFallbackKey(final ECryptographyType type) {
		// Force Key Service to read fallback email
		getKeyService();
		if (fallbackEmail == null) {
			LOG.debug("No fallback email configured.");
			return true;
		}

		switch (type) {
			case PGP:
				final PgpEncryptionKey pgpEncKey = getKeyService().getKey(fallbackEmail, PgpEncryptionKey.class);
				LOG.debug("Checking PGP encryption fallback key for email <{}>: {}", fallbackEmail, pgpEncKey);
				if (!pgpEncKey.isValid()) {
					LOG.warn("PGP encryption fallback key for email <{}> is {}. Please ensure it is configured correctly.", fallbackEmail, pgpEncKey.getKeyValidity());
					return false;
				}
				// The private key is looked up by the key ID of the public key found for the
				// fallback email.
				final PgpDecryptionKey pgpDecKey = getKeyService().getKey(pgpEncKey.getKey().getKeyID(), PgpDecryptionKey.class);
				LOG.debug("Checking PGP decryption fallback key for email <{}>: {}", fallbackEmail, pgpDecKey);
				if (!pgpDecKey.isValid()) {
					LOG.warn("PGP decryption fallback key for email <{}> is {}. Please ensure it is configured correctly.", fallbackEmail, pgpDecKey.getKeyValidity());
					return false;
				}
				return true;
			case SMIME:
				final SmimeEncryptionKey smimeEncKey = getKeyService().getKey(fallbackEmail, SmimeEncryptionKey.class);
				LOG.debug("Checking S/MIME encryption fallback key for email <{}>: {}", fallbackEmail, smimeEncKey);
				if (!smimeEncKey.isValid()) {
					LOG.warn("S/MIME encryption fallback key for email <{}> is {}. Please ensure it is configured correctly.", fallbackEmail, smimeEncKey.getKeyValidity());
					return false;
				}
				// Look up the decryption key by issuer and serial number of the encryption certificate
				final X509Certificate cert = smimeEncKey.getKey();
				final KeyTransRecipientId id = new KeyTransRecipientId(SmimeUtil.getIssuer(cert), cert.getSerialNumber());
				final SmimeDecryptionKey smimeDecKey = getKeyService().getKey(id, SmimeDecryptionKey.class);
				LOG.debug("Checking S/MIME decryption fallback key for email <{}>: {}", fallbackEmail, smimeDecKey);
				if (!smimeDecKey.isValid()) {
					LOG.warn("S/MIME decryption fallback key for email <{}> is {}. Please ensure it is configured correctly.", fallbackEmail, smimeDecKey.getKeyValidity());
					return false;
				}
				return true;
			// Types other than PGP and S/MIME have no fallback key, so they report false.
			default:
				LOG.debug("Checking fallback key for {}, which is never present.", type);
				return false;
		}
	}

	@Override
	public ProductInformation getProductInfo() {
		return productInfo;
	}

	@Override
	public Session getSession() {
		return session;
	}

	@Override
	public Optional<String> getPrimaryDomain() {
		if (primaryDomain == null) {
			primaryDomain = Optional.ofNullable(readPrimaryDomain());
			if (primaryDomain.isEmpty()) {
				LOG.warn("No gateway domain configured for Uprtrust. Some functions may not work.");
			}
		}
		return primaryDomain;
	}

	@Override
	public IKeyService getKeyService() {
		if (keyService == null) {
			LOG.info("Creating Key service.");
			final Predicate<String> responsibility = createResponsibilityPredicate(readDomains());
			final KeyServiceConfiguration keyServiceConfig = KeyServiceBuilder.from(configurationAtOrEmpty(KEY_MANAGEMENT_KEY), ((PasswordService) getPasswordService())::getDecoder)
				.useFallbackForEmail(responsibility)
				.getConfig();
			fallbackEmail = keyServiceConfig.getFallbackEmail();
			keyService = new KeyService(keyServiceConfig);
		}
		return keyService;
	}

	@Override
	public IDecryptionService getDecryptionService() {
		if (decryptionService == null) {
			LOG.info("Creating Decryption service.");
			decryptionService = DecryptionServiceBuilder.from(configurationAtOrEmpty(DECRYPTION_SETTINGS_KEY))
				.productInfo(getProductInfo())
				.session(getSession())
				.keyService(getKeyService())
				.build();
		}
		return decryptionService;
	}

	@Override
	public IEncryptionService getEncryptionService() {
		if (encryptionService == null) {
			LOG.info("Creating Encryption service.");
			encryptionService = EncryptionServiceBuilder.from(configurationAtOrEmpty(ENCRYPTION_SETTINGS_KEY))
				.productInfo(getProductInfo())
				.session(getSession())
				.keyService(getKeyService())
				.build();
		}
		return encryptionService;
	}

	@Override
	public ISigningService getSigningService() {
		if (signingService == null) {
			LOG.info("Creating Signing service.");
			signingService = SigningServiceBuilder.from(configurationAtOrEmpty(SIGNING_SETTINGS_KEY))
				.productInfo(getProductInfo())
				.session(getSession())
				.keyService(getKeyService())
				.build();
		}
		return signingService;
	}

	@Override
	public IValidationService getValidationService() {
		if (validationService == null) {
			LOG.info("Creating Validation service.");
			validationService = ValidationServiceBuilder.from(configurationAtOrEmpty(VALIDATION_SETTINGS_KEY))
				.productInfo(getProductInfo())
				.session(getSession())
				.keyService(getKeyService())
				.smimePkix(createPkix())
				.build();
		}
		return validationService;
	}

	@Override
	public IExtractionService getExtractionService() {
		if (extractionService == null) {
			LOG.info("Creating Extraction service.");
			extractionService = ExtractionServiceBuilder.from(configurationAtOrEmpty(EXTRACTION_SETTINGS_KEY))
				.productInfo(getProductInfo())
				.session(getSession())
				.keyService(getKeyService())
				.build();
		}
		return extractionService;
	}

	@Override
	public IDkimService getDkimService() {
		if (dkimService == null) {
			LOG.info("Creating DKIM service.");
			final PublicKeyRecordRetriever retriever = new MultiplexingPublicKeyRecordRetriever("dns", new DNSPublicKeyRecordRetriever());
			dkimService = DkimServiceBuilder.from(configurationAtOrEmpty(DKIM_SETTINGS_KEY))
				.hostName(getProductInfo().getHost())
				.withRetriever(retriever)
				.build();
		}
		return dkimService;
	}

	@Override
	public ISpfService getSpfService() {
		if (spfService == null) {
			LOG.info("Creating SPF service.");
			spfService = SpfServiceBuilder.empty()
				.hostName(getProductInfo().getHost())
				.build();
		}
		return spfService;
	}

	@Override
	public ISrsService getSrsService() {
		if (srsService == null) {
			LOG.info("Creating SRS service.");
			final PasswordService pwService = (PasswordService) getPasswordService();
			srsService = SrsServiceBuilder.empty()
				.domain(getPrimaryDomain().orElse(null))
				.encodePasswordWith(pwService.getEncoder(IPasswordService.PasswordAlgorithm.AES_CBC))
				.build();
		}
		return srsService;
	}

	@Override
	public IPasswordService getPasswordService() {
		if (passwordService == null) {
			LOG.info("Creating Password service.");
			passwordService = new PasswordService();
		}
		return passwordService;
	}

	@Override
	public IDecoratorService getDecoratorService() {
		if (decoratorService == null) {
			LOG.info("Creating Decorator service.");
			decoratorService = DecoratorServiceBuilder.from(configurationAtOrEmpty(DECORATION_SETTINGS_KEY))
				.build();
		}
		return decoratorService;
	}

	@Override
	public ILicenseService getLicenseService() {
		if (licenseService == null) {
			LOG.info("Creating License service.");

			licenseService = LicenseServiceBuilder.from(configurationAtOrEmpty(LICENSE_KEY))
				.validateWith(LicenseValidationKey.KEY)
				.build();

			if (!licenseService.isValid()) {
				LOG.error("No valid license configured for Uptrust. Cryptographic protection will not be applied to emails.");
			}
		}
		return licenseService;
	}

	/**
	 * Reads the PGP binary pattern and the inline-check flag from the decryption settings on every
	 * call, without building a decryption service.
	 */
	private DetectCryptographyVisitor getDetectCryptoVisitor() {
		final DecryptionServiceConfiguration decConfig = DecryptionServiceBuilder.from(configurationAtOrEmpty(DECRYPTION_SETTINGS_KEY))
			.getConfig();
		final DetectCryptographyVisitor detectCryptoVisitor = new DetectCryptographyVisitor();
		detectCryptoVisitor.setBinaryRegex(decConfig.getPgpBinaryRegex());
		detectCryptoVisitor.setCheckInline(decConfig.isPgpCheckInline());
		return detectCryptoVisitor;
	}

	/**
	 * Collects the raw text of every domain entry, addresses included, into a set for lookups;
	 * duplicate entries collapse into one.
	 */
	private Collection<String> readDomains() {
		return new HashSet<>(Arrays.asList(getConfig().getStringArray(DOMAINS_KEY)));
	}

	/**
	 * Picks the first entry marked as gateway that is not an address; failing that, the first
	 * entry of the list that is not an address. For the entries a@x, y and z with the gateway
	 * flag, the result is z; without any gateway flag it is y. Returns null if the list is empty
	 * or every entry contains '@'.
	 */
	private String readPrimaryDomain() {
		String primDom = null;
		for (final ImmutableHierarchicalConfiguration domConfig : getConfig().immutableConfigurationsAt(DOMAINS_KEY)) {
			final String domain = domConfig.getString(null);
			if (domain.indexOf('@') != -1) {
				// Entries containing '@' are addresses, not domains
				continue;
			}
			final boolean isGatewayDomain = domConfig.getBoolean(DOMAIN_PRIMARY_KEY, false);
			if (isGatewayDomain) {
				primDom = domain;
				break;
			} else if (primDom == null) {
				primDom = domain;
			}
		}
		return primDom;
	}

	private static final Predicate<String> createResponsibilityPredicate(final Collection<String> domains) {
		return (final String email) -> {
			if (email == null) {
				return false;
			}
			if (domains.contains(email)) {
				return true;
			}
			final int index = email.lastIndexOf('@');
			if (index == -1) {
				return false;
			}

			return domains.contains(email.substring(index + 1));
		};
	}

	/**
	 * Builds PKIX parameters from the JVM trust store with revocation checking turned off. A
	 * failure in either step is logged and yields null instead of an exception.
	 */
	private static final PKIXParameters createPkix() {
		KeyStore javaTrustStore = null;
		try {
			javaTrustStore = SecurityUtil.getJavaTrustStore();
		} catch (final Exception ex) {
			LoggerFactory.getLogger(UptrustService.class).error("Could not load java trust store. Certificate Chain will not be validated. Error message: " + ex.getMessage(), ex);
		}
		PKIXParameters params = null;
		if (javaTrustStore != null) {
			try {
				params = new PKIXParameters(javaTrustStore);
				params.setRevocationEnabled(false);
			} catch (final Exception ex) {
				LoggerFactory.getLogger(UptrustService.class).error("Could not create validation parameters. Certification chain will not be validated. Error message: " + ex.getMessage(), ex);
			}
		}
		return params;
	}
}
