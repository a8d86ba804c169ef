/*
 * Singleton factory that turns a globaldirectory source entry for public PGP keys into a key
 * source backed by an LDAP directory lookup. create checks responsibility, runs the inherited
 * validation including the optional connection check, builds the connector and the environment
 * map, and registers one loader keyed by PGP encryption key and String. It accepts hkp URLs by
 * rewriting the scheme to http before the base class parses them.
 */
package net.brilara.uptrust.service.key.source;

import java.net.URL;
import java.security.KeyManagementException;
import java.util.Map;
import java.util.Objects;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.loader.KeyLoaderTransformer;
import net.brilara.cryptography.key.loader.pgp.PgpGlobalDirectoryLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;

import org.apache.commons.lang3.tuple.Pair;

public class GlobalDirectorySourceFactory extends ALdapSourceFactory {
	public static final GlobalDirectorySourceFactory INSTANCE = new GlobalDirectorySourceFactory();

	private GlobalDirectorySourceFactory() {
		// Prepare for singleton
	}

	@Override
	public boolean isResponsible(SourceData data) {
		// A null confidentiality or cryptography on the data counts as supported, so then only the
		// type string has to match.
		return data != null //
				&& Objects.equals(data.sourceType(), "globaldirectory") //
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
		LdapConnector connector = createConnector(data.config());
		Map<String, String> environment = getEnvironment(data.config());
		return createGlobalDirectory(connector, environment);
	}

	private KeySource createGlobalDirectory(LdapConnector connector, Map<String, String> environment) {
		KeySource source = new KeySource(EKeySource.KEYSERVER);
		Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key = Pair.of(PgpEncryptionKey.class, String.class);
		PgpGlobalDirectoryLoader directoryLoader = new PgpGlobalDirectoryLoader(connector);
		directoryLoader.setEnvironment(environment);
		// The raw cast lets the generic transformer wrap the directory loader, and its lambda
		// turns each request value into a pair of null and that value cast to String.
		IKeyLoader<?, ?> loader = KeyLoaderTransformer.create((IKeyLoader) directoryLoader, email -> Pair.of(null, (String) email));
		source.keyLoaders().put(key, loader);
		return source;
	}

	@Override
	protected URL toUrl(String urlStr) throws KeyManagementException {
		if (urlStr.startsWith("hkp")) {
			return super.toUrl("http" + urlStr.substring(3));
		} else {
			return super.toUrl(urlStr);
		}
	}
}
