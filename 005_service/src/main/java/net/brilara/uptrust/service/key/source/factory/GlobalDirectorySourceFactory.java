/*
 * Turns a "globaldirectory" source description into a key source that looks up PGP encryption keys
 * over LDAP. create checks responsibility and validates the configuration, which may include a
 * test connection. It then builds a fresh connector and environment map and wraps a directory
 * loader in a transformer. toUrl also accepts hkp and hkps schemes by mapping them to http and
 * https before the base class parses them.
 */
package net.brilara.uptrust.service.key.source.factory;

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

/**
 * This factory builds a {@link KeySource} out of an LDAP connection to a Global
 * Directory.
 */
public class GlobalDirectorySourceFactory extends ALdapSourceFactory {
    public static final GlobalDirectorySourceFactory INSTANCE = new GlobalDirectorySourceFactory();
    public static final String SOURCE_TYPE = "globaldirectory";

    private GlobalDirectorySourceFactory() {
    }

    @Override
    public boolean isResponsible(final SourceData data) {
        // Requires the "globaldirectory" type and a cryptography that is either unset or PGP.
        return data != null && Objects.equals(data.sourceType(), SOURCE_TYPE) && data.supportsCryptography(ECryptographyType.PGP);
    }

    @Override
    public KeySource create(final SourceData data) throws KeyManagementException {
        if (!isResponsible(data)) {
            throw new KeyManagementException("The factory " + getClass().getSimpleName()
                    + " cannot be used to create a key source for the given source data: " + data);
        }
        validateConfig(data);
        // A new connector is built here; the one used for the connection check in validateConfig
        // is not reused.
        final LdapConnector connector = createConnector(data.config());
        // May be null when no "env" keys exist; it is handed to the loader unchanged.
        final Map<String, String> environment = getEnvironment(data.config());
        return createGlobalDirectory(connector, environment);
    }

    private KeySource createGlobalDirectory(final LdapConnector connector, final Map<String, String> environment) {
        final KeySource source = new KeySource(EKeySource.KEYSERVER);
        final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key = Pair.of(PgpEncryptionKey.class, String.class);
        final PgpGlobalDirectoryLoader directoryLoader = new PgpGlobalDirectoryLoader(connector);
        directoryLoader.setEnvironment(environment);
        // The transformer turns each lookup value into a pair of null and that value cast to
        // String, so lookups must pass a String.
        @SuppressWarnings({ "unchecked", "rawtypes" })
        final IKeyLoader<?, ?> loader = KeyLoaderTransformer.create((IKeyLoader) directoryLoader,
                email -> Pair.<Void, String>of(null, (String) email));
        source.keyLoaders().put(key, loader);
        return source;
    }

    @Override
    protected URL toUrl(final String urlStr) throws KeyManagementException {
        if (urlStr.startsWith("hkp")) {
            return super.toUrl("http" + urlStr.substring(3));
        }
        return super.toUrl(urlStr);
    }
}
