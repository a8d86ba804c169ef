package net.brilara.uptrust.service.key.source;

import java.io.File;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.util.Map;
import java.util.Objects;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.loader.smime.SmimeCertificateKeyStoreLoader;
import net.brilara.cryptography.key.loader.smime.SmimeDecryptionKeyStoreLoader;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSSignedData;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientId;
import net.brilara.uptrust.service.config.converter.PasswordConverter;
import net.brilara.uptrust.service.key.manager.factory.INeedsPasswordDecoder;
import net.brilara.uptrust.service.key.storer.IKeyStorer;
import net.brilara.uptrust.service.key.storer.SmimeKeyStoreStorer;
import net.brilara.uptrust.service.password.IPasswordDecoderSupplier;

import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration;
import org.apache.commons.lang3.tuple.Pair;

/**
 * S/MIME {@link KeySource} factory class. Allows to create {@link KeySource}
 * instances to read/write S/MIME {@link ICryptographyKey}s from S/MIME
 * keystores or P7B files. <br>
 * <br>
 *
 * <b>IMPORTANT: Configuration parameters may be stored in an encrypted way and
 * the client is responsible to provide an appropriate password decoder to be
 * able to decrypt any configuration parameter.</b><br>
 * <br>
 *
 * To be able to create an appropriate {@link KeySource} each of the following
 * parameters must be contained in the {@link SourceData} provided to
 * {@link #create(SourceData)}:<br>
 * <br>
 *
 * <ul>
 * <li><b>resource:</b> Resource must be provided to be able to load S/MIME keys
 * from a keystore either read-only or in a read/write way depending on the
 * provided {@link SourceData}. This parameter is provided by an
 * {@link AResourceSourceFactory}.</li>
 * <li><b>password (*):</b> Password is required to be able to access the
 * private S/MIME keystores (not necessary if only confidentiality operations
 * are wanted consuming public keys only)</li>
 * <li><b>type:</b> S/MIME keystore type (value <i>PKCS7</i> cannot be used for
 * the creation of read/write {@link KeySource}s, all others are valid type
 * identifiers)</li>
 * </ul>
 * <br>
 *
 * Feel free to also provide all configuration parameters listed in
 * {@link AResourceSourceFactory#validateConfig(SourceData)}.<br>
 * <br>
 *
 * (*) Optional parameter
 */
public class SmimeKeyStoreSourceFactory extends AResourceSourceFactory implements INeedsPasswordDecoder {

	/**
	 * The only instance, since the constructor is private.
	 */
	public static final SmimeKeyStoreSourceFactory INSTANCE = new SmimeKeyStoreSourceFactory();

	// Configuration keys
	private static final String PASSWORD_KEY = "password";
	/**
	 * The value "PKCS7", in any case, selects a P7B file instead of a key store.
	 */
	private static final String TYPE_KEY = "type";

	private IPasswordDecoderSupplier passwordSupplier;

	/**
	 * Private constructor to disallow creating new objects.
	 */
	private SmimeKeyStoreSourceFactory() {
	}

	@Override
	public boolean isResponsible(final SourceData data) {
		return (data != null)
			&& Objects.equals(data.sourceType(), "keystore")
			&& data.supportsCryptography(ECryptographyType.SMIME);
	}

	@Override
	public KeySource create(final SourceData data) throws KeyManagementException {
		if (!isResponsible(data)) {
			throw new KeyManagementException("The factory " + getClass().getSimpleName()
				+ " cannot be used to create a key source for the given source data: " + data);
		}

		validateConfig(data);
		// Both paths yield a KeyStore, so the same loaders serve a real key store and a converted
		// P7B.
		var storeData = isRealKeyStore(data) ? loadKeyStore(data.config()) : loadCertStore(data.config());
		return createLoaders(storeData, data);
	}

	private KeySource createLoaders(final KeyStore keyStore, final SourceData data) {
		var source = new KeySource(EKeySource.KEYSTORE);

		if (data.supportsConfidentiality(EConfidentiality.PUBLIC)) {
			source.keyLoaders().putAll(createPublicLoader(keyStore));
			// A storer is added only for a real key store that is writable and backed by a file. A
			// P7B source never gets a storer.
			if (!data.readOnly() && isRealKeyStore(data)) {
				var file = getFile(data.config());
				if (file.isPresent()) {
					source.keyStorers().putAll(createPublicStorer(keyStore, file.get()));
				}
			}
		}
		if (data.supportsConfidentiality(EConfidentiality.PRIVATE)) {
			var password = new PasswordConverter()
				.from(data.config(), PASSWORD_KEY)
				.useDecoderSupplier(this.passwordSupplier).get(null);
			source.keyLoaders().putAll(createPrivateLoader(keyStore, password));
		}
		return source;
	}

	private boolean isRealKeyStore(final SourceData data) {
		// validateConfig guarantees that 'type' is present before this is called from create.
		return !"PKCS7".equalsIgnoreCase(data.config().getString(TYPE_KEY));
	}

	private Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> createPublicLoader(
		final KeyStore keyStore) {
		var key = Pair.<Class<? extends ICryptographyKey<?>>, Class<?>>of(
			SmimeEncryptionKey.class, String.class);
		return Map.of(key, new SmimeCertificateKeyStoreLoader(keyStore));
	}

	private Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> createPrivateLoader(
		final KeyStore keyStore, final char[] password) {
		// Decryption keys are looked up by their KeyTransRecipientId.
		var key = Pair.<Class<? extends ICryptographyKey<?>>, Class<?>>of(
			SmimeDecryptionKey.class, KeyTransRecipientId.class);
		// The loader is created with the configured key password
		return Map.of(key, new SmimeDecryptionKeyStoreLoader(keyStore, password));
	}

	private Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyStorer<?, ?>> createPublicStorer(
		final KeyStore keyStore, final File file) {
		var key = Pair.<Class<? extends ICryptographyKey<?>>, Class<?>>of(
			SmimeEncryptionKey.class, String.class);
		IKeyStorer<?, ?> loader = new SmimeKeyStoreStorer(keyStore, file);
		return Map.of(key, loader);
	}

	private KeyStore loadKeyStore(final ImmutableHierarchicalConfiguration config)
		throws KeyManagementException {
		try (var is = getResource(config)) {
			// The store type comes from the configuration and is loaded with the library's
			// provider.
			var provider = SecurityUtil.getProvider();
			var ks = KeyStore.getInstance(config.getString(TYPE_KEY), provider);
			// get(null) yields null when no password is configured, and KeyStore.load accepts a
			// null password.
			var password = new PasswordConverter()
				.from(config, PASSWORD_KEY)
				.useDecoderSupplier(this.passwordSupplier).get(null);
			ks.load(is, password);
			return ks;
		} catch (final Exception e) {
			throw new KeyManagementException("Could not load key store. " + "Error message: "
				+ e.getMessage(), e);
		}
	}

	private KeyStore loadCertStore(final ImmutableHierarchicalConfiguration config)
		throws KeyManagementException {
		try {
			CMSSignedData signature;
			// The inner try closes the resource as soon as the signed data has been parsed.
			try (var is = getResource(config)) {
				signature = new CMSSignedData(is);
			}
			var certStore = signature.getCertificates();
			// The certificates are converted into an in-memory "BKS" store that has a null
			// password.
			return SmimeUtil.convertToKeyStore(certStore, "BKS", null);
		} catch (final Exception e) {
			throw new KeyManagementException("Could not load P7B. " + "Error message: "
				+ e.getMessage(), e);
		}
	}

	@Override
	protected void validateConfig(final SourceData data) throws KeyManagementException {
		super.validateConfig(data);

		// A password is required only for the private side, but 'type' is always required.
		if (data.supportsConfidentiality(EConfidentiality.PRIVATE)
			&& !data.config().containsKey(PASSWORD_KEY)) {
			throw new KeyManagementException("Configuration is missing mandatory 'password' parameter.");
		}
		if (!data.config().containsKey(TYPE_KEY)) {
			throw new KeyManagementException("Configuration is missing mandatory 'type' parameter.");
		}
	}

	@Override
	public void supplyPasswordDecoder(final IPasswordDecoderSupplier supplier) {
		this.passwordSupplier = supplier;
	}

}
