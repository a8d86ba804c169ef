/*
 * Singleton factory that turns a keyserver source entry for public PGP keys into a key source with
 * a single key-server loader, keyed by PGP encryption key and String. create checks
 * responsibility, then requires a config subtree holding url, then builds the loader from that
 * URL. Optional timeout and encodeSearchParam entries are applied only when present, so otherwise
 * the loader keeps its own settings. The URL string is passed on without being parsed.
 */
package net.brilara.uptrust.service.key.source;

import java.security.KeyManagementException;
import java.util.Objects;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.pgp.PgpKeyServerLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;

import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration;
import org.apache.commons.lang3.tuple.Pair;

public class KeyServerSourceFactory implements IKeySourceFactory {
	public static final KeyServerSourceFactory INSTANCE = new KeyServerSourceFactory();

	private static final String URL_KEY = "url";
	private static final String TIMEOUT_KEY = "timeout";
	private static final String ENCODE_KEY = "encodeSearchParam";

	private KeyServerSourceFactory() {
		// Prepare for singleton
	}

	@Override
	public boolean isResponsible(SourceData data) {
		return data != null //
				&& Objects.equals(data.sourceType(), "keyserver") //
				&& data.supportsConfidentiality(EConfidentiality.PUBLIC) //
				&& data.supportsCryptography(ECryptographyType.PGP);
	}

	@Override
	public KeySource create(SourceData data) throws KeyManagementException {
		if (!isResponsible(data)) {
			throw new KeyManagementException("The factory " + getClass().getSimpleName()
					+ " cannot be used to create a key source for the given source data: " + data);
		}
		validateConfig(data);
		return createKeySource(data.config());
	}
	
	private KeySource createKeySource(ImmutableHierarchicalConfiguration config) {
		KeySource source = new KeySource(EKeySource.KEYSERVER);
		Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key = Pair.of(PgpEncryptionKey.class, String.class);
		String url = config.getString(URL_KEY);
		PgpKeyServerLoader loader = new PgpKeyServerLoader(url);
		// A non-numeric timeout makes getInt throw a runtime conversion error instead of a
		// KeyManagementException.
		if (config.containsKey(TIMEOUT_KEY)) {
			loader.setTimeout(config.getInt(TIMEOUT_KEY));
		}
		if (config.containsKey(ENCODE_KEY)) {
			loader.setEncodeSearchParam(config.getBoolean(ENCODE_KEY));
		}
		source.keyLoaders().put(key, loader);
		return source;
	}

	/**
	 * Unlike the LDAP factories, this checks only that url is present; it neither parses nor
	 * contacts it.
	 */
	private void validateConfig(SourceData data) throws KeyManagementException {
		if (data.config() == null) {
			throw new KeyManagementException("Configuration element is not present.");
		}
		if (!data.config().containsKey(URL_KEY)) {
			throw new KeyManagementException("Configuration is missing mandatory '" + URL_KEY + "' parameter.");
		}
	}
}
