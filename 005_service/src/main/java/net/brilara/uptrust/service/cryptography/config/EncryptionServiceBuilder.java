/*
 * Creates encryption services that carry the PGP symmetric algorithm id and the S/MIME symmetric
 * algorithm identifier and key size. from() reads these three values from an
 * ImmutableConfiguration and falls back to EncryptionDefaults for the two integers, while empty()
 * keeps the configuration's own initial values. build() passes a copy from getConfig(), so later
 * setter calls do not change a built service's configuration object.
 */
package net.brilara.uptrust.service.cryptography.config;

import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.uptrust.service.config.converter.SmimeAlgorithmConverter;
import net.brilara.uptrust.service.config.defaults.EncryptionDefaults;
import net.brilara.uptrust.service.cryptography.impl.EncryptionService;

import org.apache.commons.configuration2.ImmutableConfiguration;

/**
 * A builder to create instances of the {@link EncryptionService}.
 * 
 */
@SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
public class EncryptionServiceBuilder
		extends ACryptographicServiceBuilder<EncryptionService, EncryptionServiceConfiguration, EncryptionServiceBuilder> {

	private static final String PGP_SYM_KEY_ALG_KEY = "pgpSymmetricKeyAlgorithm";
	private static final String SMIME_SYM_KEY_ALG_KEY = "smimeSymmetricKeyAlgorithm";
	private static final String SMIME_SYM_KEY_SIZE_KEY = "smimeSymmetricKeySize";

	public static final EncryptionServiceBuilder empty() {
		return new EncryptionServiceBuilder();
	}

	public static final EncryptionServiceBuilder from(final ImmutableConfiguration config) {
		// The S/MIME algorithm is converted from its configured key by SmimeAlgorithmConverter
		// before the builder is created, with null passed to get.
		final ASN1ObjectIdentifier smimeAlg = new SmimeAlgorithmConverter()
				.from(config, SMIME_SYM_KEY_ALG_KEY)
				.get(null);

		// A configuration with none of the keys gives the EncryptionDefaults values here, whereas
		// a builder from empty() keeps -1 and 0 until they are set.
		return EncryptionServiceBuilder.empty()
				.pgpSymmetricKeyAlgorithm(config.getInt(PGP_SYM_KEY_ALG_KEY, EncryptionDefaults.PGP_SYMMETRIC_KEY_ALGORITHM))
				.smimeSymmetricKeyAlgorithm(smimeAlg)
				.smimeSymmetricKeySize(config.getInt(SMIME_SYM_KEY_SIZE_KEY, EncryptionDefaults.SMIME_SYMMETRIC_KEY_SIZE));
	}

	private EncryptionServiceBuilder() {
		super(new EncryptionServiceConfiguration());
	}

	/**
	 * Builds a new instance of the encryption service.
	 */
	@Override
	public EncryptionService build() {
		return new EncryptionService(this.getConfig());
	}

	@Override
	public EncryptionServiceConfiguration getConfig() {
		return new EncryptionServiceConfiguration(this.config);
	}

	public EncryptionServiceBuilder pgpSymmetricKeyAlgorithm(final int algorithm) {
		this.config.setPgpSymmetricKeyAlgorithm(algorithm);
		return this;
	}

	public EncryptionServiceBuilder smimeSymmetricKeyAlgorithm(final ASN1ObjectIdentifier algorithm) {
		this.config.setSmimeSymmetricKeyAlgorithm(algorithm);
		return this;
	}

	public EncryptionServiceBuilder smimeSymmetricKeySize(final int size) {
		this.config.setSmimeSymmetricKeySize(size);
		return this;
	}

}
