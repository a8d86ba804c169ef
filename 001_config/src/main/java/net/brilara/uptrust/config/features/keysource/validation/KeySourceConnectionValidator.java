package net.brilara.uptrust.config.features.keysource.validation;

import java.security.KeyManagementException;

import net.brilara.cryptography.enums.EConfidentiality;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.uptrust.config.features.keysource.model.KeySourceConfigAuthDto;
import net.brilara.uptrust.config.features.keysource.model.KeySourceConfigDto;
import net.brilara.uptrust.config.features.keysource.model.KeySourceConfigEnvDto;
import net.brilara.uptrust.config.features.keysource.model.KeySourceDto;
import net.brilara.uptrust.config.infrastructure.password.ConfigPasswordService;
import net.brilara.uptrust.config.shared.exception.KeySourceValidationException;
import net.brilara.uptrust.service.key.manager.factory.UptrustKeyManagerFactory;
import net.brilara.uptrust.service.key.source.factory.IKeySourceFactory;
import net.brilara.uptrust.service.password.IPasswordDecoderSupplier;

import org.apache.commons.configuration2.BaseHierarchicalConfiguration;
import org.apache.commons.configuration2.convert.DisabledListDelimiterHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class KeySourceConnectionValidator {

	private static final Logger logger = LoggerFactory.getLogger(KeySourceConnectionValidator.class);

	private final IPasswordDecoderSupplier decoderSupplier;

	public KeySourceConnectionValidator(ConfigPasswordService passwordService) {
		// The decoder supplier is created once here and shared by every validation this bean runs.
		this.decoderSupplier = passwordService.createDecoderSupplier();
	}

	/**
	 * Wrapper for a password field that may be encrypted or plain text.
	 */
	public record PasswordWithCipher(String value, String cipher) {
		/**
		 * Neither field is set, so no password property or cipher attribute is written.
		 */
		public static final PasswordWithCipher EMPTY = new PasswordWithCipher(null, null);

		public boolean isEncrypted() {
			return cipher != null && !cipher.isEmpty();
		}
	}

	/**
	 * Validates connectivity by building a minimal
	 * HierarchicalConfiguration and
	 * running the factory chain for the keysource type.
	 *
	 * @param keySource        The keysource DTO with its config
	 * @param mainPassword     The main password value and its optional cipher
	 * @param authPassword     The auth password value and its optional cipher
	 * @throws KeySourceValidationException if connection fails
	 */
	public void validate(KeySourceDto keySource, PasswordWithCipher mainPassword,
			PasswordWithCipher authPassword) {
		// Without a config there is nothing to connect to, so this returns without error and no
		// factory is built.
		if (keySource.getConfig() == null) {
			return;
		}

		try {
			BaseHierarchicalConfiguration hc = buildFactoryConfig(keySource, mainPassword, authPassword);
			// Conversion is by constant name, so valueOf throws if the DTO constant has no
			// same-named counterpart; the Throwable branch reports that as a validation failure.
			// Cryptography stays null when unset, while confidentiality falls back to UNDEFINED.
			ECryptographyType cryptography = keySource.getCryptography() != null
					? ECryptographyType.valueOf(keySource.getCryptography().name())
					: null;
			EConfidentiality confidentiality = keySource.getConfidentiality() != null
					? EConfidentiality.valueOf(keySource.getConfidentiality().name())
					: EConfidentiality.UNDEFINED;
			IKeySourceFactory.SourceData data = new IKeySourceFactory.SourceData(
					"validation-test",
					keySource.getType() != null ? keySource.getType().name() : null,
					cryptography,
					confidentiality,
					true,
					hc);

			UptrustKeyManagerFactory factory = new UptrustKeyManagerFactory(decoderSupplier);
			// The factory is thrown away afterwards. Only whether adding the source throws
			// matters.
			factory.addKeySource(data);

			return;
		} catch (KeyManagementException e) {
			logger.warn("Connection validation failed for keysource '{}': {}",
					keySource.getId(), e.getMessage(), e);
			throw new KeySourceValidationException(buildDetailedMessage(e), e);
		} catch (KeySourceValidationException e) {
			// Rethrown unchanged so the catch-all below does not wrap it a second time.
			throw e;
		} catch (Throwable e) {
			// Any other throwable, including errors, is reported as a validation failure.
			logger.error("Keysource validation failed unexpectedly", e);
			throw new KeySourceValidationException("Validation failed: " + buildDetailedMessage(e), e);
		}
	}

	/**
	 * Builds a detailed error message including the deepest cause in the exception
	 * chain, which is useful when a library wraps the real error.
	 */
	private String buildDetailedMessage(Throwable e) {
		String base = e.getMessage() != null ? e.getMessage() : "Connection failed.";
		String cause = deepestCauseMessage(e);
		// The cause is appended only when it is non-blank and not already part of the base text.
		// For example, "Connection failed." with cause "timeout" gives "Connection failed. Cause:
		// timeout".
		if (cause != null && !cause.isBlank() && !base.contains(cause)) {
			return base + " Cause: " + cause;
		}
		return base;
	}

	/**
	 * Finds the last (most specific) non-blank message in the cause chain.
	 */
	private String deepestCauseMessage(Throwable e) {
		String last = null;
		// This starts at the first cause, so the top-level message is never returned. Each later
		// non-blank message overwrites the previous one, so the deepest one wins.
		Throwable c = e.getCause();
		while (c != null) {
			if (c.getMessage() != null && !c.getMessage().isBlank()) {
				last = c.getMessage();
			}
			c = c.getCause();
		}
		return last;
	}

	/**
	 * Constructs a minimal HierarchicalConfiguration for the key source factories.
	 */
	private BaseHierarchicalConfiguration buildFactoryConfig(KeySourceDto keySource,
			PasswordWithCipher mainPassword, PasswordWithCipher authPassword) {
		BaseHierarchicalConfiguration hc = new BaseHierarchicalConfiguration();
		// With list splitting disabled, values containing commas, such as filters, DNs or
		// passwords, stay single strings instead of becoming lists.
		hc.setListDelimiterHandler(new DisabledListDelimiterHandler());

		KeySourceConfigDto config = keySource.getConfig();

		// File or URL of the keystore resource
		setIfNotNull(hc, "file", config.getFile());
		setIfNotNull(hc, "url", config.getUrl());

		// Keystore type
		if (config.getType() != null) {
			hc.setProperty("type", config.getType().name());
		}

		// Main password (possibly encrypted with cipher)
		setIfNotNull(hc, "password", mainPassword.value());
		if (mainPassword.isEncrypted()) {
			// The cipher is stored as an attribute of the password node. Plain passwords get no
			// attribute because isEncrypted is false for a null or empty cipher.
			hc.setProperty("password[@cipher]", mainPassword.cipher());
		}

		// Timeout for URL-based factories
		if (config.getTimeout() != null) {
			hc.setProperty("timeout", config.getTimeout());
		}

		// Set encodeSearchParam for URL-based factories
		if (config.isEncodeSearchParam()) {
			hc.setProperty("encodeSearchParam", true);
		}

		// Connection properties (for LDAP)
		String hostURL = config.getHostURLForXml();
		setIfNotNull(hc, "hostURL", hostURL);
		setIfNotNull(hc, "baseDN", config.getBaseDN());
		setIfNotNull(hc, "emailAttribute", config.getEmailAttribute());
		setIfNotNull(hc, "filter", config.getFilter());

		// TLS/SSL options
		if (config.isDisableTrustCheck()) {
			hc.setProperty("disableTrustCheck", true);
		}

		// Keep the connection check enabled so that validation actually connects
		hc.setProperty("disableConnectionCheck", false);

		// Auth properties (type, user, password with cipher)
		if (config.getAuth() != null) {
			KeySourceConfigAuthDto auth = config.getAuth();
			// An auth block without a type is written as "none".
			hc.setProperty("auth.type", auth.getType() != null ? auth.getType().name() : "none");
			setIfNotNull(hc, "auth.user", auth.getUser());
			// The auth password comes from the argument, not from the auth DTO.
			setIfNotNull(hc, "auth.password", authPassword.value());
			if (authPassword.isEncrypted()) {
				hc.setProperty("auth.password[@cipher]", authPassword.cipher());
			}
		}

		// Environment properties as env.<name>; dots in the name are doubled so
		// Commons Configuration does not parse them as nested hierarchy.
		if (config.getEnv() != null) {
			for (KeySourceConfigEnvDto env : config.getEnv()) {
				if (env.getPropertyName() != null && env.getPropertyValue() != null) {
					// For example, "mail.smtp.host" becomes the key "env.mail..smtp..host".
					hc.setProperty("env." + env.getPropertyName().replace(".", ".."), env.getPropertyValue());
				}
			}
		}

		return hc;
	}

	private void setIfNotNull(BaseHierarchicalConfiguration hc, String key, String value) {
		// Empty strings are skipped as well as nulls, so a blank form field never produces a
		// property.
		if (value != null && !value.isEmpty()) {
			hc.setProperty(key, value);
		}
	}
}
