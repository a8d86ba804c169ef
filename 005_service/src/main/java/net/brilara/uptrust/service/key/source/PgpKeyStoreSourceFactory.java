package net.brilara.uptrust.service.key.source;

import java.io.File;
import java.security.KeyManagementException;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.loader.pgp.PgpDecryptionKeyStoreLoader;
import net.brilara.cryptography.key.loader.pgp.PgpPublicKeyStoreLoader;
import net.brilara.cryptography.key.loader.pgp.PgpValidationKeyStoreLoader;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import net.brilara.uptrust.service.config.converter.PasswordConverter;
import net.brilara.uptrust.service.key.manager.factory.INeedsPasswordDecoder;
import net.brilara.uptrust.service.key.storer.IKeyStorer;
import net.brilara.uptrust.service.key.storer.PgpKeyStoreStorer;
import net.brilara.uptrust.service.password.IPasswordDecoderSupplier;

import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.tuple.Pair;

/**
 * PGP {@link KeySource} factory class. Allows to create {@link KeySource}
 * instances to read/write PGP {@link ICryptographyKey}s from PGP keystores.
 * <br>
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
 * <li><b>resource:</b> Resource must be provided to be able to load PGP keys
 * from a keystore either read-only or in a read/write way depending on the
 * provided {@link SourceData}. This parameter is provided by an
 * {@link AResourceSourceFactory}.</li>
 * <li><b>password (*):</b> Password is required to be able to access the
 * private PGP keystores (not necessary if only confidentiality operations are
 * wanted consuming public keys only)</li>
 * </ul>
 * <br>
 *
 * Feel free to also provide all configuration parameters listed in
 * {@link AResourceSourceFactory#validateConfig(SourceData)}.<br>
 * <br>
 *
 * (*) Optional parameter
 */
public class PgpKeyStoreSourceFactory extends AResourceSourceFactory implements INeedsPasswordDecoder {

	/**
	 * A loader that builds its real loader lazily from the storer's current key store. When the
	 * storer reports info type 200, the built loader is dropped, so the next lookup rebuilds it
	 * from the store as it is then.
	 */
	private static class LoaderStorerLinker<T extends IPublicCryptographyKey<PGPPublicKey>, U>
		implements IKeyLoader<T, U> {

		private final Function<PGPPublicKeyRingCollection, IKeyLoader<T, U>> creator;
		private final PgpKeyStoreStorer storer;
		private volatile IKeyLoader<T, U> loader;

		public LoaderStorerLinker(
			final Function<PGPPublicKeyRingCollection, IKeyLoader<T, U>> creator,
			final PgpKeyStoreStorer storer) {
			this.creator = creator;
			this.storer = storer;
			// From here on, the storer's info manager holds a reference to this linker.
			this.storer.getInfoDataManager().register(this::handleInfo);
		}

		@Override
		public T loadKey(final U forId) {
			// The creator runs on the first lookup, not at construction.
			IKeyLoader<T, U> current = this.loader;
			if (current == null) {
				synchronized (this) {
					current = this.loader;
					if (current == null) {
						current = createLoader();
						this.loader = current;
					}
				}
			}
			return current.loadKey(forId);
		}

		public EKeySource getKeySource() {
			return EKeySource.KEYSTORE;
		}

		@Override
		public ECryptographyType getCryptography() {
			return ECryptographyType.PGP;
		}

		private IKeyLoader<T, U> createLoader() {
			return this.creator.apply(this.storer.getKeyStore());
		}

		public void handleInfo(final InfoData info) {
			// Drop the cached loader so the next lookup rebuilds it from the storer's key store
			if (info.infoType == 200) {
				synchronized (this) {
					this.loader = null;
				}
			}
		}

	}

	/**
	 * The only instance, since the constructor is private.
	 */
	public static final PgpKeyStoreSourceFactory INSTANCE = new PgpKeyStoreSourceFactory();

	// Configuration keys
	private static final String PASSWORD_KEY = "password";

	private IPasswordDecoderSupplier passwordSupplier;

	/**
	 * Private constructor to disallow creating new objects.
	 */
	private PgpKeyStoreSourceFactory() {
	}

	@Override
	public boolean isResponsible(final SourceData data) {
		// Only "keystore" sources that support PGP are handled.
		return (data != null)
			&& Objects.equals(data.sourceType(), "keystore")
			&& data.supportsCryptography(ECryptographyType.PGP);
	}

	@Override
	public KeySource create(final SourceData data) throws KeyManagementException {
		if (!isResponsible(data)) {
			throw new KeyManagementException("The factory " + getClass().getSimpleName()
				+ " cannot be used to create a key source for the given source data: " + data);
		}

		validateConfig(data);
		return createLoaders(data);
	}

	private KeySource createLoaders(final SourceData data) throws KeyManagementException {
		var source = new KeySource(EKeySource.KEYSTORE);

		// A storer is created only when the source is writable and the resource maps to a file. In
		// that case the loaders read through the storer's key store; otherwise they read the key
		// ring loaded here.
		if (data.supportsConfidentiality(EConfidentiality.PUBLIC)) {
			var keyStore = loadPublicKeyStore(data.config());
			var file = getFile(data.config());

			if (!data.readOnly() && file.isPresent()) {
				source.keyStorers().putAll(createPublicStorer(keyStore, file.get()));
				// createPublicStorer returns exactly one entry, and it is a PgpKeyStoreStorer.
				// This cast depends on that.
				var storer = (PgpKeyStoreStorer) source.keyStorers().values().iterator().next();
				source.keyLoaders().putAll(createLinkedLoader(storer));
			} else {
				source.keyLoaders().putAll(createPublicLoader(keyStore));
			}
		}
		if (data.supportsConfidentiality(EConfidentiality.PRIVATE)) {
			// The password is decoded only for the private side. validateConfig has already
			// ensured the key exists.
			char[] password;
			try {
				password = new PasswordConverter().from(data.config(), PASSWORD_KEY)
					.useDecoderSupplier(this.passwordSupplier).get();
			} catch (final ConfigurationException ce) {
				throw new KeyManagementException("Could not decrypt login password.", ce);
			}
			// The private key ring is read from the resource separately from the public one.
			var keyStore = loadPrivateKeyStore(data.config());
			source.keyLoaders().putAll(createPrivateLoader(keyStore, password));
		}
		return source;
	}

	private Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> createPublicLoader(
		final PGPPublicKeyRingCollection keyStore) {
		var key1 = Pair.<Class<? extends ICryptographyKey<?>>, Class<?>>of(
			PgpEncryptionKey.class, String.class);
		// Encryption keys are looked up by a String id and validation keys by a Long id.
		var key2 = Pair.<Class<? extends ICryptographyKey<?>>, Class<?>>of(
			PgpValidationKey.class, Long.class);
		IKeyLoader<?, ?> loader1 = new PgpPublicKeyStoreLoader(keyStore);
		IKeyLoader<?, ?> loader2 = new PgpValidationKeyStoreLoader(keyStore);
		return Map.of(key1, loader1, key2, loader2);
	}

	private Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> createPrivateLoader(
		final PGPSecretKeyRingCollection keyStore, final char[] password) {
		var key = Pair.<Class<? extends ICryptographyKey<?>>, Class<?>>of(
			PgpDecryptionKey.class, Long.class);
		return Map.of(key, new PgpDecryptionKeyStoreLoader(keyStore, password));
	}

	private Map<? extends Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, ? extends IKeyStorer<?, ?>> createPublicStorer(
		final PGPPublicKeyRingCollection publicKeyStore, final File file) {
		var key = Pair.<Class<? extends ICryptographyKey<?>>, Class<?>>of(
			PgpEncryptionKey.class, String.class);
		IKeyStorer<?, ?> storer = new PgpKeyStoreStorer(publicKeyStore, file);
		return Map.of(key, storer);
	}

	private Map<? extends Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, ? extends IKeyLoader<?, ?>> createLinkedLoader(
		final PgpKeyStoreStorer storer) {
		var key1 = Pair.<Class<? extends ICryptographyKey<?>>, Class<?>>of(
			PgpEncryptionKey.class, String.class);
		var key2 = Pair.<Class<? extends ICryptographyKey<?>>, Class<?>>of(
			PgpValidationKey.class, Long.class);
		// Both linked loaders share one storer, so a single info event resets both of them.
		IKeyLoader<?, ?> loader1 = new LoaderStorerLinker<PgpEncryptionKey, String>(
			PgpPublicKeyStoreLoader::new, storer);
		IKeyLoader<?, ?> loader2 = new LoaderStorerLinker<PgpValidationKey, Long>(
			PgpValidationKeyStoreLoader::new, storer);
		return Map.of(key1, loader1, key2, loader2);
	}

	private PGPPublicKeyRingCollection loadPublicKeyStore(final ImmutableHierarchicalConfiguration config)
		throws KeyManagementException {
		// The resource is closed in every case. Any failure, including a parse error, is reported
		// as a KeyManagementException that carries the original message.
		try (var is = getResource(config)) {
			return PgpUtil.loadPublicKeys(is);
		} catch (final Exception e) {
			throw new KeyManagementException("Could not load PGP key ring. " + "Error message: "
				+ e.getMessage(), e);
		}
	}

	private PGPSecretKeyRingCollection loadPrivateKeyStore(
		final ImmutableHierarchicalConfiguration config) throws KeyManagementException {
		try (var is = getResource(config)) {
			return PgpUtil.loadSecretKeys(is);
		} catch (final Exception e) {
			throw new KeyManagementException("Could not load PGP key ring. " + "Error message: "
				+ e.getMessage(), e);
		}
	}

	@Override
	protected void validateConfig(final SourceData data) throws KeyManagementException {
		super.validateConfig(data);

		// A password is required only when the private side is requested.
		if (data.supportsConfidentiality(EConfidentiality.PRIVATE)
			&& !data.config().containsKey(PASSWORD_KEY)) {
			throw new KeyManagementException("Configuration is missing mandatory 'password' parameter.");
		}
	}

	/**
	 * The decoder stored here is the one used by create, so it must be supplied before a private
	 * source is created.
	 */
	@Override
	public void supplyPasswordDecoder(final IPasswordDecoderSupplier supplier) {
		this.passwordSupplier = supplier;
	}

}
