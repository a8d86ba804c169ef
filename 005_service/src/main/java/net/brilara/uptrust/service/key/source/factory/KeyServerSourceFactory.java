/*
 * Creates a key source from a "keyserver" configuration entry that holds a key server URL. create
 * checks the type and PGP support, and validateConfig requires a config with a "url" key.
 * createKeySource then builds one PgpKeyServerLoader for PGP encryption keys, set up with the
 * configured timeout and optional search parameter encoding.
 */
package net.brilara.uptrust.service.key.source.factory;

import java.security.KeyManagementException;
import java.util.Objects;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.pgp.PgpKeyServerLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.uptrust.service.config.defaults.KeyServerDefaults;

import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration;
import org.apache.commons.lang3.tuple.Pair;

/**
 * This class builds a {@link KeySource} object out of a pure key server URL.
 */
public class KeyServerSourceFactory implements IKeySourceFactory {
    public static final KeyServerSourceFactory INSTANCE = new KeyServerSourceFactory();
    public static final String SOURCE_TYPE = "keyserver";
    private static final String URL_KEY = "url";
    private static final String TIMEOUT_KEY = "timeout";
    private static final String ENCODE_KEY = "encodeSearchParam";

    private KeyServerSourceFactory() {
    }

    @Override
    public boolean isResponsible(final SourceData data) {
        // Requires the "keyserver" type and a cryptography that is unset or PGP.
        return data != null && Objects.equals(data.sourceType(), SOURCE_TYPE) && data.supportsCryptography(ECryptographyType.PGP);
    }

    @Override
    public KeySource create(final SourceData data) throws KeyManagementException {
        if (!isResponsible(data)) {
            throw new KeyManagementException("The factory " + getClass().getSimpleName()
                    + " cannot be used to create a key source for the given source data: " + data);
        }
        validateConfig(data);
        return createKeySource(data.config());
    }

    private KeySource createKeySource(final ImmutableHierarchicalConfiguration config) {
        final KeySource source = new KeySource(EKeySource.KEYSERVER);
        final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key = Pair.of(PgpEncryptionKey.class, String.class);
        // The URL string goes to the loader as configured; unlike the LDAP factories, it is not
        // parsed or rewritten here.
        final String url = config.getString(URL_KEY);
        final PgpKeyServerLoader loader = new PgpKeyServerLoader(url);
        // An absent timeout falls back to KeyServerDefaults.TIMEOUT_MS.
        loader.setTimeout(config.getInt(TIMEOUT_KEY, KeyServerDefaults.TIMEOUT_MS));
        // Only an explicit setting overrides the loader's own encoding default.
        if (config.containsKey(ENCODE_KEY)) {
            loader.setEncodeSearchParam(config.getBoolean(ENCODE_KEY));
        }
        source.keyLoaders().put(key, loader);
        return source;
    }

    /**
     * Checks only that the key is present; a malformed URL is not detected here.
     */
    private void validateConfig(final SourceData data) throws KeyManagementException {
        if (data.config() == null) {
            throw new KeyManagementException("Configuration element is not present.");
        }
        if (!data.config().containsKey(URL_KEY)) {
            throw new KeyManagementException("Configuration is missing mandatory '" + URL_KEY + "' parameter.");
        }
    }
}
