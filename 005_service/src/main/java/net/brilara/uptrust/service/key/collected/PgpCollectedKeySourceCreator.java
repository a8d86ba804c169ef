/*
 * Builds a PGP key-store key source for collected keys. create rejects null data and checks that
 * the source is a PGP key store. It then copies the given configuration into a fresh properties
 * configuration, fills in a default file path and passes the rebuilt SourceData to the shared PGP
 * key-store factory. The caller's SourceData is left as it is; only the copy carries the changed
 * config.
 */
package net.brilara.uptrust.service.key.collected;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.uptrust.service.key.source.factory.IKeySourceFactory.KeySource;
import net.brilara.uptrust.service.key.source.factory.IKeySourceFactory.SourceData;
import net.brilara.uptrust.service.key.source.factory.PgpKeyStoreSourceFactory;

import org.apache.commons.configuration2.ConfigurationUtils;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.BasicConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.LoggerFactory;

public class PgpCollectedKeySourceCreator {

	public KeySource create(final SourceData data)
			throws GeneralSecurityException, ConfigurationException, IOException {
		if (data == null) {
			throw new KeyManagementException("Source Data must not be null.");
		}

		validateConfig(data);
		final SourceData usedData = updateConfig(data);
		LoggerFactory.getLogger(getClass()).debug("Creating collected key source for: {}", data);

		return PgpKeyStoreSourceFactory.INSTANCE.create(usedData);
	}

	private void validateConfig(final SourceData data) throws ConfigurationException {
		if (!"keystore".equalsIgnoreCase(data.sourceType())) {
			throw new ConfigurationException("Source type must be \"keystore\".");
		}

		if (!data.supportsCryptography(ECryptographyType.PGP)) {
			throw new ConfigurationException("Cryptography must be \"PGP\".");
		}
	}

	private SourceData updateConfig(final SourceData data) throws ConfigurationException {
		final Parameters params = new Parameters();
		final BasicConfigurationBuilder<PropertiesConfiguration> builder = new BasicConfigurationBuilder<>(
				PropertiesConfiguration.class);
		final PropertiesConfiguration newConfig = builder
				.configure(params.basic())
				.getConfiguration();
		// A missing config is accepted; the copy then holds only the default file entry.
		if (data.config() != null) {
			ConfigurationUtils.copy(data.config(), newConfig);
		}
		// An explicit file setting wins. With an empty config the result is
		// file=./keystores/collected/collected.asc.
		if (!newConfig.containsKey("file")) {
			newConfig.addProperty("file", "./keystores/collected/collected.asc");
		}
		// Every field except config is carried over unchanged, and the flat properties are turned
		// back into a hierarchical configuration for the factory.
		return new SourceData(data.id(), data.sourceType(), data.cryptography(), data.confidentiality(),
				data.readOnly(), ConfigurationUtils.convertToHierarchical(newConfig));
	}
}
