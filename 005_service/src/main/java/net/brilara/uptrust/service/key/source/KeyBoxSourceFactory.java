/*
 * Singleton factory that reads a GnuPG keybox from a file or URL and exposes it as a key store
 * source for public keys. create checks responsibility, validates the file or url entry, parses
 * the keybox once, and shares that one KeyBox among every loader it registers. The loaders depend
 * on the entry's cryptography: S/MIME adds an encryption-key loader keyed by String, PGP adds an
 * encryption-key loader keyed by String and a validation-key loader keyed by Long, and an unset
 * cryptography adds all three.
 */
package net.brilara.uptrust.service.key.source;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.util.Map;
import java.util.Objects;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.loader.pgp.PgpKeyBoxLoader;
import net.brilara.cryptography.key.loader.pgp.PgpValidationKeyBoxLoader;
import net.brilara.cryptography.key.loader.smime.SmimeKeyBoxLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.bc.BcKeyBox;

import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration;
import org.apache.commons.lang3.tuple.Pair;

public class KeyBoxSourceFactory extends AResourceSourceFactory {
	public static final KeyBoxSourceFactory INSTANCE = new KeyBoxSourceFactory();
	
	private KeyBoxSourceFactory() {
		// Prepare for singleton
	}

	@Override
	public boolean isResponsible(SourceData data) {
		// Unlike the PGP-only factories, this checks no cryptography, so an entry for any
		// cryptography passes, and createLoaders later adds only the loaders that match.
		return data != null //
				&& Objects.equals(data.sourceType(), "keybox") //
				&& data.supportsConfidentiality(EConfidentiality.PUBLIC);
	}

	@Override
	public KeySource create(SourceData data) throws KeyManagementException {
		if (!isResponsible(data)) {
			throw new KeyManagementException("The factory " + getClass().getSimpleName()
					+ " cannot be used to create a key source for the given source data: " + data);
		}
		validateConfig(data);
		KeyBox keyBox = loadKeyBox(data.config());
		return createLoaders(keyBox, data);
	}
	
	private KeyBox loadKeyBox(ImmutableHierarchicalConfiguration config) throws KeyManagementException {
		// try-with-resources closes the resource stream once BcKeyBox is built, and any parse or
		// I/O failure is wrapped together with its message.
		try (InputStream is = getResource(config)) {
			return new BcKeyBox(new BufferedInputStream(is));
		} catch (Exception e) {
			throw new KeyManagementException(
					"Could not load S/MIME key box. Error message: " + e.getMessage(), e);
		}
	}

	private KeySource createLoaders(KeyBox keyBox, SourceData data) {
		KeySource source = new KeySource(EKeySource.KEYSTORE);
		// Both checks pass when cryptography is unset, and since the two groups use different key
		// classes, no entry overwrites another; a cryptography matching neither leaves the map
		// empty.
		if (data.supportsCryptography(ECryptographyType.SMIME)) {
			source.keyLoaders().putAll(createSmimeLoader(keyBox));
		}
		if (data.supportsCryptography(ECryptographyType.PGP)) {
			source.keyLoaders().putAll(createPgpLoader(keyBox));
		}
		return source;
	}

	private Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> createSmimeLoader(KeyBox keyBox) {
		Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key = Pair.of(SmimeEncryptionKey.class, String.class);
		// Map.of builds an immutable map, so createLoaders copies its entries with putAll into the
		// source's own mutable map.
		return Map.of(key, new SmimeKeyBoxLoader(keyBox));
	}

	private Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> createPgpLoader(KeyBox keyBox) {
		Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key1 = Pair.of(PgpEncryptionKey.class, String.class);
		PgpKeyBoxLoader loader = new PgpKeyBoxLoader(keyBox);
		Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key2 = Pair.of(PgpValidationKey.class, Long.class);
		// The validation loader is looked up by a Long value rather than by String.
		return Map.of(key1, loader, key2, new PgpValidationKeyBoxLoader(keyBox));
	}
}
