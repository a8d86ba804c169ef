package net.brilara.uptrust.service.key.source.factory;

import java.security.KeyManagementException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.brilara.cryptography.enums.EConfidentiality;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.storer.IKeyStorer;
import net.brilara.uptrust.service.config.converter.EnumConverter;

import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration;
import org.apache.commons.lang3.tuple.Pair;

/**
 * This interface is the base interface for factories which convert a given
 * {@link SourceData} into a usable {@link KeySource}. Different factories exist
 * to build key sources using a keybox file, using a global directory or LDAP.
 */
public interface IKeySourceFactory {

    /**
     * Returns whether this factory is responsible to handle a given
     * {@link SourceData}.
     */
    boolean isResponsible(SourceData data);

    /**
     * Creates a working {@link KeySource} out of a given {@link SourceData}.
     */
    KeySource create(SourceData data) throws KeyManagementException;

    /**
     * This record keeps data about the key source and allows classes to realize if
     * a source can handle the request for the needed key type.
     */
    public static record SourceData(String id, String sourceType, ECryptographyType cryptography, EConfidentiality confidentiality,
            boolean readOnly, ImmutableHierarchicalConfiguration config) {
        private static final String ID_KEY = "id";
        private static final String CRYPTOGRAPHY_KEY = "cryptography";
        private static final String CONFIDENTIALITY_KEY = "confidentiality";
        private static final String TYPE_KEY = "type";
        private static final String READ_ONLY_KEY = "readOnly";
        private static final String CHILD_CONFIG_KEY = "config";

        /**
         * Builds the data from one source entry. readOnly defaults to true, and confidentiality
         * defaults to UNDEFINED.
         */
        public static SourceData createFromConfig(final ImmutableHierarchicalConfiguration config) {
            final String id = config.getString(ID_KEY, null);
            final String sourceType = config.getString(TYPE_KEY, null);
            final ECryptographyType cryptography = new EnumConverter<>(ECryptographyType.class).from(config, CRYPTOGRAPHY_KEY).get(null);
            final EConfidentiality confidentiality = new EnumConverter<>(EConfidentiality.class).from(config, CONFIDENTIALITY_KEY).get(EConfidentiality.UNDEFINED);
            final boolean readOnly = config.getBoolean(READ_ONLY_KEY, true);
            // The nested "config" subtree is what the factories read their specific keys from.
            final ImmutableHierarchicalConfiguration childConfig = config.immutableConfigurationAt(CHILD_CONFIG_KEY);
            return new SourceData(id, sourceType, cryptography, confidentiality, readOnly, childConfig);
        }

        public boolean supportsCryptography(final ECryptographyType expected) {
            // A null cryptography means the source supports every type.
            return this.cryptography == null || expected == this.cryptography;
        }

        public boolean supportsConfidentiality(final EConfidentiality expected) {
            // A null confidentiality accepts any expected value.
            return this.confidentiality == null || this.confidentiality.supportsConfidentiality(expected);
        }
    }

    /**
     * This record contains the suppliers which can be used to load or store a
     * specific type of key.
     */
    public static record KeySource(EKeySource keySource,
            Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> keyLoaders,
            Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyStorer<?, ?>> keyStorers) {
        public KeySource(final EKeySource keySource) {
            this(keySource, null, null);
        }

        /**
         * Null maps are replaced with empty LinkedHashMaps so that factories can always add
         * loaders and storers. Given maps are kept as they are, not copied.
         */
        public KeySource(final EKeySource keySource,
                final Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> keyLoaders,
                final Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyStorer<?, ?>> keyStorers) {
            this.keySource = keySource;
            this.keyLoaders = keyLoaders != null ? keyLoaders : new LinkedHashMap<>();
            this.keyStorers = keyStorers != null ? keyStorers : new LinkedHashMap<>();
        }
    }

}
