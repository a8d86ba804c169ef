/*
 * Contract for factories that decide from a parsed source entry whether they can build a key
 * source, and then build it. SourceData reads the id, type, cryptography, confidentiality,
 * read-only flag and the nested config subtree from one configuration node, and its support checks
 * treat an unset restriction as matching anything. KeySource pairs the source kind with loader and
 * storer maps keyed by key class and lookup value class. Each factory in this package checks
 * isResponsible again inside create and throws when it fails.
 */
package net.brilara.uptrust.service.key.source;

import java.security.KeyManagementException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.uptrust.service.config.converter.EnumConverter;
import net.brilara.uptrust.service.key.storer.IKeyStorer;

import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration;
import org.apache.commons.lang3.tuple.Pair;

public interface IKeySourceFactory {
	public static enum EConfidentiality {
		/**
		 * BOTH matches a request for PUBLIC as well as for PRIVATE.
		 */
		PUBLIC, PRIVATE, BOTH;
	}

	public static record SourceData(//
			String id, String sourceType, ECryptographyType cryptography, EConfidentiality confidentiality,
			boolean readOnly, ImmutableHierarchicalConfiguration config) {

		private static final String ID_KEY = "id";
		private static final String CRYPTOGRAPHY_KEY = "cryptography";
		private static final String CONFIDENTIALITY_KEY = "confidentiality";
		private static final String TYPE_KEY = "type";
		private static final String READ_ONLY_KEY = "readOnly";
		private static final String CHILD_CONFIG_KEY = "config";

		public static SourceData createFromConfig(ImmutableHierarchicalConfiguration config) {
			String id = config.getString(ID_KEY, null);
			String sourceType = config.getString(TYPE_KEY, null);
			// An absent cryptography or confidentiality entry falls back to null, which the
			// support checks read as unrestricted.
			ECryptographyType cryptography = (ECryptographyType) new EnumConverter<>(ECryptographyType.class)
					.from(config, CRYPTOGRAPHY_KEY).get(null);
			EConfidentiality confidentiality = (EConfidentiality) new EnumConverter<>(EConfidentiality.class)
					.from(config, CONFIDENTIALITY_KEY).get(null);
			// readOnly defaults to true when the entry is absent.
			boolean readOnly = config.getBoolean(READ_ONLY_KEY, true);
			ImmutableHierarchicalConfiguration childConfig = config.immutableConfigurationAt(CHILD_CONFIG_KEY);
			return new SourceData(id, sourceType, cryptography, confidentiality, readOnly, childConfig);
		}

		public boolean supportsCryptography(ECryptographyType expected) {
			// With cryptography PGP, supportsCryptography(SMIME) is false and
			// supportsCryptography(PGP) is true; with null, both are true.
			return cryptography == null || expected == cryptography;
		}

		public boolean supportsConfidentiality(EConfidentiality expected) {
			if (confidentiality == null) {
				return true;
			}
			if (expected == confidentiality) {
				return true;
			}
			// A configured PRIVATE matches only PRIVATE, while BOTH matches PUBLIC and PRIVATE.
			return confidentiality == EConfidentiality.BOTH;
		}
	}

	public static record KeySource(EKeySource keySource,
			Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> keyLoaders,
			Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyStorer<?, ?>> keyStorers) {
		public KeySource(EKeySource keySource) {
			this(keySource, null, null);
		}

		public KeySource(final EKeySource keySource,
				final Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> keyLoaders,
				final Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyStorer<?, ?>> keyStorers) {
			this.keySource = keySource;
			// Null maps are replaced by empty insertion-ordered maps, so factories can put loaders
			// into a source built with the one-argument constructor.
			this.keyLoaders = keyLoaders != null ? keyLoaders : new LinkedHashMap<>();
			this.keyStorers = keyStorers != null ? keyStorers : new LinkedHashMap<>();
		}
	}

	boolean isResponsible(SourceData data);

	KeySource create(SourceData data) throws KeyManagementException;
}
