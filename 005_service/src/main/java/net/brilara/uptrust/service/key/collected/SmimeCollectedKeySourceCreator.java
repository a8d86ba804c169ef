/*
 * Builds an S/MIME key-store key source for collected keys. create rejects null data and checks
 * that the source is an S/MIME key store. It then copies the configuration into a fresh properties
 * object, fills in a default file and key-store type and passes the rebuilt SourceData to the
 * shared S/MIME key-store factory. The caller's SourceData stays as it was.
 */
package net.brilara.uptrust.service.key.collected;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.uptrust.service.key.source.factory.IKeySourceFactory.KeySource;
import net.brilara.uptrust.service.key.source.factory.IKeySourceFactory.SourceData;
import net.brilara.uptrust.service.key.source.factory.SmimeKeyStoreSourceFactory;

import org.apache.commons.configuration2.ConfigurationUtils;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.BasicConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.LoggerFactory;

public class SmimeCollectedKeySourceCreator {

	public KeySource create(final SourceData data)
			throws GeneralSecurityException, ConfigurationException, IOException {
		if (data == null) {
			throw new KeyManagementException("Source Data must not be null.");
		}

		validateConfig(data);
		final SourceData usedData = updateConfig(data);
		LoggerFactory.getLogger(getClass()).debug("Creating collected key source for: {}", data);

		return SmimeKeyStoreSourceFactory.INSTANCE.create(usedData);
	}

	private void validateConfig(final SourceData data) throws ConfigurationException {
		if (!"keystore".equalsIgnoreCase(data.sourceType())) {
			throw new ConfigurationException("Source type must be \"keystore\".");
		}

		if (!data.supportsCryptography(ECryptographyType.SMIME)) {
			throw new ConfigurationException("Cryptography must be \"SMIME\".");
		}
	}

	private SourceData updateConfig(final SourceData data) throws ConfigurationException {
		final Parameters params = new Parameters();
		final BasicConfigurationBuilder<PropertiesConfiguration> builder = new BasicConfigurationBuilder<>(
				PropertiesConfiguration.class);
		final PropertiesConfiguration newConfig = builder
				.configure(params.basic())
				.getConfiguration();
		// A missing config is accepted, and the copy then holds only the defaults.
		if (data.config() != null) {
			ConfigurationUtils.copy(data.config(), newConfig);
		}
		// Each default applies only when its key is absent. An empty config ends up with
		// file=./keystores/collected/collected.p7b and type=PKCS7, while a given type such as
		// PKCS12 is kept.
		if (!newConfig.containsKey("file")) {
			newConfig.addProperty("file", "./keystores/collected/collected.p7b");
		}
		if (!newConfig.containsKey("type")) {
			newConfig.addProperty("type", "PKCS7");
		}
		// Every field except config is carried over, and the flat properties are turned back into
		// a hierarchical configuration for the factory.
		return new SourceData(data.id(), data.sourceType(), data.cryptography(), data.confidentiality(),
				data.readOnly(), ConfigurationUtils.convertToHierarchical(newConfig));
	}
}
