/*
 * Builds a key store source from a keybox read from a file or URL. create checks the "keybox"
 * type, validates the file or URL settings, parses the keybox from the stream getResource returns,
 * and then registers loaders that all share that one KeyBox instance. Which S/MIME and PGP loaders
 * are added depends on the cryptography in the source data; an unset cryptography gets both.
 */
package net.brilara.uptrust.service.key.source.factory;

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

/**
 * This factory produces a {@link KeySource} out of a keybox file.
 */
public class KeyBoxSourceFactory extends AResourceSourceFactory {
    /**
     * Single shared instance; the private constructor keeps other code from creating more.
     */
    public static final KeyBoxSourceFactory INSTANCE = new KeyBoxSourceFactory();
    public static final String SOURCE_TYPE = "keybox";

    private KeyBoxSourceFactory() {
    }

    @Override
    public boolean isResponsible(final SourceData data) {
        // Unlike the LDAP and key server factories, no cryptography check is made here, since one
        // keybox can serve both S/MIME and PGP.
        return data != null && Objects.equals(data.sourceType(), SOURCE_TYPE);
    }

    @Override
    public KeySource create(final SourceData data) throws KeyManagementException {
        if (!isResponsible(data)) {
            throw new KeyManagementException("The factory " + getClass().getSimpleName()
                    + " cannot be used to create a key source for the given source data: " + data);
        }
        validateConfig(data);
        final KeyBox keyBox = loadKeyBox(data.config());
        return createLoaders(keyBox, data);
    }

    private KeyBox loadKeyBox(final ImmutableHierarchicalConfiguration config) throws KeyManagementException {
        // The stream from getResource is closed by try-with-resources as soon as the BcKeyBox
        // constructor returns.
        try (InputStream is = getResource(config)) {
            return new BcKeyBox(new BufferedInputStream(is));
        } catch (final Exception e) {
            // Every failure, whether opening the resource or parsing it, becomes a
            // KeyManagementException that carries the original message.
            throw new KeyManagementException("Could not load key box. Error message: " + e.getMessage(), e);
        }
    }

    private KeySource createLoaders(final KeyBox keyBox, final SourceData data) {
        final KeySource source = new KeySource(EKeySource.KEYSTORE);
        // A null cryptography passes both checks. SMIME alone adds only the S/MIME loader, and PGP
        // alone adds only the two PGP loaders.
        if (data.supportsCryptography(ECryptographyType.SMIME)) {
            // The immutable Map.of result is copied into the source's own mutable map, which can
            // still be changed afterwards.
            source.keyLoaders().putAll(createSmimeLoader(keyBox));
        }
        if (data.supportsCryptography(ECryptographyType.PGP)) {
            source.keyLoaders().putAll(createPgpLoader(keyBox));
        }
        return source;
    }

    private Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> createSmimeLoader(final KeyBox keyBox) {
        final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key = Pair.of(SmimeEncryptionKey.class, String.class);
        return Map.of(key, new SmimeKeyBoxLoader(keyBox));
    }

    private Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> createPgpLoader(final KeyBox keyBox) {
        final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key1 = Pair.of(PgpEncryptionKey.class, String.class);
        final PgpKeyBoxLoader loader = new PgpKeyBoxLoader(keyBox);
        final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key2 = Pair.of(PgpValidationKey.class, Long.class);
        // PGP encryption keys are registered with String and validation keys with Long, each with
        // its own loader over the same keybox.
        return Map.of(key1, loader, key2, new PgpValidationKeyBoxLoader(keyBox));
    }
}
