/*
 * Provides a PGP key-store key source holding a fallback key and creates that key on first use.
 * create validates the source data and builds a copy of its configuration with a default file
 * path. If that file does not exist, it generates a key ring for "Fallback <email>", encrypts it
 * with the configured password and writes it as an armored secret key ring collection. Either way,
 * the shared PGP key-store factory then opens the file. The password decoder supplier is used both
 * to decode the store password here and by the factory.
 */
package net.brilara.uptrust.service.key.fallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.util.Collections;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.security.PgpKeyBuilder;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyRingGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import net.brilara.uptrust.service.config.converter.PasswordConverter;
import net.brilara.uptrust.service.key.source.factory.IKeySourceFactory.KeySource;
import net.brilara.uptrust.service.key.source.factory.IKeySourceFactory.SourceData;
import net.brilara.uptrust.service.key.source.factory.PgpKeyStoreSourceFactory;
import net.brilara.uptrust.service.password.IPasswordDecoderSupplier;

import org.apache.commons.configuration2.ConfigurationUtils;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.BasicConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpFallbackKeySourceCreator {
	private static final Logger LOG = LoggerFactory.getLogger(PgpFallbackKeySourceCreator.class);

	/**
	 * This is the shared singleton factory, so the decoder supplied in the constructor also
	 * applies to every other user of INSTANCE.
	 */
	private final PgpKeyStoreSourceFactory factory = PgpKeyStoreSourceFactory.INSTANCE;
	private final IPasswordDecoderSupplier passwordSupplier;

	public PgpFallbackKeySourceCreator(final IPasswordDecoderSupplier passwordSupplier) {
		factory.supplyPasswordDecoder(passwordSupplier);
		this.passwordSupplier = passwordSupplier;
	}

	public KeySource create(final SourceData data, final String email)
			throws GeneralSecurityException, ConfigurationException, IOException {
		if (data == null) {
			throw new KeyManagementException("Source Data must not be null.");
		}
		if (email == null) {
			throw new KeyManagementException("Email must not be null.");
		}

		validateConfig(data);
		final SourceData usedData = updateConfig(data);
		LOG.debug("Creating fallback key source for: {}", data);

		final File file = getKeyStoreFile(usedData);
		// An existing file is reused as it is; the e-mail only matters when a new store is
		// generated.
		if (!file.exists()) {
			LOG.info("Key Store for fallback key not present at \"{}\". Creating new Key Store.",
					file.getAbsolutePath());

			// The password is decoded before key generation because it protects the new secret key
			// and is the one the factory later needs to open the store.
			final char[] password = getKeyStorePassword(usedData);

			final PGPSecretKeyRing secKeyRing = createKeyRing(email, password);
			LOG.info("Key ID for fallback key:\n{}", PgpUtil.getPrettyId(secKeyRing.getSecretKey()));

			final PGPSecretKeyRingCollection secKeyCol = createKeyCollection(secKeyRing);
			storeCol(file, secKeyCol);
		}

		return factory.create(usedData);
	}

	private PGPSecretKeyRing createKeyRing(final String email, final char[] password)
			throws GeneralSecurityException {
		final PGPKeyRingGenerator keyRingGenerator;
		try {
			// Requests a 4096-bit key ring with user id "Fallback <email>", protected by the store
			// password, and passes 0 as the validity seconds.
			keyRingGenerator = PgpKeyBuilder
					.get()
					.id("Fallback <" + email + ">")
					.password(password)
					.keySize(4096)
					.validSeconds(0L)
					.build();
		} catch (final PGPException e) {
			// PGPException is wrapped so that callers only deal with GeneralSecurityException.
			throw new GeneralSecurityException("Could not create PGP fallback key.", e);
		}
		return keyRingGenerator.generateSecretKeyRing();
	}

	private PGPSecretKeyRingCollection createKeyCollection(final PGPSecretKeyRing secKeyRing) {
		return new PGPSecretKeyRingCollection(Collections.singleton(secKeyRing));
	}

	private void storeCol(final File file, final PGPSecretKeyRingCollection secKeyCol)
			throws IOException, FileNotFoundException {
		// getParentFile is null for a bare file name, which is then written in the working
		// directory; otherwise missing directories are created first.
		final File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		// Try-with-resources closes the armored stream before the file stream, so the armor
		// trailer is written before the file is flushed and closed.
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
				ArmoredOutputStream aos = ArmoredOutputStream.builder().build(os);) {
			aos.write(secKeyCol.getEncoded());
		}
	}

	private void validateConfig(final SourceData data) throws ConfigurationException {
		if (!"keystore".equalsIgnoreCase(data.sourceType())) {
			throw new ConfigurationException("Source type must be \"keystore\".");
		}

		if (!data.supportsCryptography(ECryptographyType.PGP)) {
			throw new ConfigurationException("Cryptography must be \"PGP\".");
		}

		// A config is required here, unlike for collected sources, because a new store cannot be
		// encrypted without a password.
		if (data.config() == null) {
			throw new ConfigurationException("Configuration element is not present.");
		}

		if (!data.config().containsKey("password")) {
			throw new ConfigurationException("Configuration does not contain \"password\" key.");
		}
	}

	private File getKeyStoreFile(final SourceData data) {
		// file is always present because updateConfig adds a default before this is called.
		return new File(data.config().getString("file"));
	}

	private char[] getKeyStorePassword(final SourceData data) throws ConfigurationException {
		return new PasswordConverter()
				.from(data.config(), "password")
				.useDecoderSupplier(passwordSupplier)
				.get();
	}

	private SourceData updateConfig(final SourceData data) throws ConfigurationException {
		final Parameters params = new Parameters();
		final BasicConfigurationBuilder<PropertiesConfiguration> builder = new BasicConfigurationBuilder<>(
				PropertiesConfiguration.class);
		final PropertiesConfiguration newConfig = builder
				.configure(params.basic())
				.getConfiguration();

		// validateConfig must run first, since it guarantees that data.config() is not null for
		// this copy.
		ConfigurationUtils.copy(data.config(), newConfig);
		// An explicit file setting wins; otherwise the store goes to
		// ./keystores/fallback/fallback.asc.
		if (!newConfig.containsKey("file")) {
			newConfig.addProperty("file", "./keystores/fallback/fallback.asc");
		}
		return new SourceData(data.id(), data.sourceType(), data.cryptography(), data.confidentiality(),
				data.readOnly(), ConfigurationUtils.convertToHierarchical(newConfig));
	}
}
