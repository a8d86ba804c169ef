/*
 * Assembles an OutgoingMailHandler by filling one OutgoingMailHandlerConfiguration through chained
 * setters, each of which returns the same builder. Instances come only from empty(), which sets
 * the default protection usage and failure behaviour, or from from(), which starts from empty()
 * and then applies values read from an ImmutableConfiguration, including the failure notification
 * text. Services, detection functions and the delivery plugin stay null, and the timeout stays
 * 10000 ms, until the matching method is called. build() hands each handler its own copy, so the
 * builder can be changed or reused afterwards without affecting handlers already built.
 */
package net.brilara.uptrust.proxy.base.handler.outgoing;

import jakarta.mail.internet.MimeMessage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.function.Function;
import java.util.function.Predicate;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.uptrust.plugin.delivery.ISecureDeliveryPlugin;
import net.brilara.uptrust.service.authresult.IDkimService;
import net.brilara.uptrust.service.authresult.ISpfService;
import net.brilara.uptrust.service.config.converter.EnumConverter;
import net.brilara.uptrust.service.config.defaults.OutgoingMailDefaults;
import net.brilara.uptrust.service.cryptography.IEncryptionService;
import net.brilara.uptrust.service.cryptography.ISigningService;
import net.brilara.uptrust.service.cryptography.config.CryptographyServiceConfiguration.ECryptographyUsage;
import net.brilara.uptrust.service.cryptography.config.EProtectionFailureBehaviour;
import net.brilara.uptrust.service.key.IKeyService;
import net.brilara.uptrust.service.license.ILicenseService;

import org.apache.commons.configuration2.ImmutableConfiguration;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutgoingMailHandlerBuilder {

	/**
	 * Keys read from the ImmutableConfiguration; the two notification keys are read by
	 * getFailureNotificationText, where a readable file under the file key wins over the text key.
	 */
	private static final String CRYPTOGRAPHIC_USAGE_KEY = "protection";
	private static final String FAILURE_BEHAVIOUR_KEY = "protectionFailureBehaviour";
	private static final String FAILURE_NOTIFICATION_TEXT_KEY = "failureNoticationText";
	private static final String FAILURE_NOTIFICATION_FILE_KEY = "failureNoticationFile";

	/**
	 * The one configuration that every chained setter writes into; it is never handed out
	 * directly, only copied in build().
	 */
	private final OutgoingMailHandlerConfiguration config = new OutgoingMailHandlerConfiguration();

	public static OutgoingMailHandlerBuilder empty() {
		return new OutgoingMailHandlerBuilder()
				.cryptographicUsage(OutgoingMailDefaults.PROTECTION)
				.failureBehaviour(OutgoingMailDefaults.PROTECTION_FAILURE_BEHAVIOUR);
	}

	public static OutgoingMailHandlerBuilder from(final ImmutableConfiguration config) {
		// The OutgoingMailDefaults values passed to get(...) are the same ones empty() sets, and
		// the converted values then overwrite them on the builder.
		final ECryptographyUsage cryptoUsage = new EnumConverter<>(ECryptographyUsage.class).from(config, CRYPTOGRAPHIC_USAGE_KEY)
				.get(OutgoingMailDefaults.PROTECTION);
		final EProtectionFailureBehaviour failureBehaviour = new EnumConverter<EProtectionFailureBehaviour>(EProtectionFailureBehaviour.class)
				.from(config, FAILURE_BEHAVIOUR_KEY)
				.get(OutgoingMailDefaults.PROTECTION_FAILURE_BEHAVIOUR);
		return empty()
				.cryptographicUsage(cryptoUsage)
				.failureBehaviour(failureBehaviour)
				.failureNotificationText(getFailureNotificationText(config));
	}

	/**
	 * Resolves the text in order: contents of the file named under the file key, then the text
	 * key, then a built-in HTML paragraph. Example: with both keys set and a readable file, the
	 * file contents are returned and the text key is ignored; if the file cannot be opened or
	 * read, a warning is logged and the text key or built-in paragraph is used, so a bad path does
	 * not stop the builder from being created.
	 */
	private static String getFailureNotificationText(final ImmutableConfiguration config) {
		if (config.containsKey(FAILURE_NOTIFICATION_FILE_KEY)) {
			final String fileName = config.getString(FAILURE_NOTIFICATION_FILE_KEY);
			// try-with-resources closes the reader on success and on failure; the whole file is
			// read into one string with Constants.UTF8_CHARSET.
			try (final Reader reader = new BufferedReader(new FileReader(fileName, Constants.UTF8_CHARSET))) {
				return IOUtils.toString(reader);
			} catch (final IOException e) {
				// The logger is only created on this failure path; the warning carries just the
				// message, while the full stack trace goes to debug level.
				final Logger log = LoggerFactory.getLogger(OutgoingMailHandlerBuilder.class);
				log.warn("Could not read Failure Notification Text file from \"{}\". Error message: {}", fileName, e.getMessage());
				log.debug("Error reading Failure Noticication Text from: " + fileName, e);
			}
		}

		return config.getString(FAILURE_NOTIFICATION_TEXT_KEY, "<p>Your message could not get protected properly. For security reasons, your message has been discarded and you are "
				+ "getting this failure notification instead. Please reach out to the sender for further information.</p>");
	}

	/**
	 * Private, so every builder starts from empty() or from() with usage and failure behaviour
	 * already set.
	 */
	private OutgoingMailHandlerBuilder() {
		// do nothing
	}

	public OutgoingMailHandler build() {
		// The copy constructor snapshots the current settings, so later setter calls affect only
		// handlers built after them. The copy is shallow: service objects, functions and the
		// plugin are shared between the builder and every handler built from it.
		return new OutgoingMailHandler(new OutgoingMailHandlerConfiguration(config));
	}

	public OutgoingMailHandlerBuilder cryptographicUsage(final ECryptographyUsage usage) {
		this.config.setCryptographicUsage(usage);
		return this;
	}

	public OutgoingMailHandlerBuilder failureBehaviour(final EProtectionFailureBehaviour failure) {
		this.config.setFailureBehaviour(failure);
		return this;
	}

	public OutgoingMailHandlerBuilder checkLicenseWith(final ILicenseService service) {
		this.config.setLicenseService(service);
		return this;
	}

	public OutgoingMailHandlerBuilder encryptWith(final IEncryptionService service) {
		this.config.setEncryptionService(service);
		return this;
	}

	public OutgoingMailHandlerBuilder signWith(final ISigningService service) {
		this.config.setSigningService(service);
		return this;
	}

	public OutgoingMailHandlerBuilder validateDkimWith(final IDkimService service) {
		this.config.setDkimService(service);
		return this;
	}

	public OutgoingMailHandlerBuilder validateSpfWith(final ISpfService service) {
		this.config.setSpfService(service);
		return this;
	}

	public OutgoingMailHandlerBuilder resolveKeysWith(final IKeyService service) {
		this.config.setKeyService(service);
		return this;
	}

	/**
	 * Functions, predicates and services are stored as given; nothing here checks for null.
	 */
	public OutgoingMailHandlerBuilder detectCrypto(final Function<MimeMessage, ECryptographyType> function) {
		this.config.setDetectCryptoFunc(function);
		return this;
	}

	public OutgoingMailHandlerBuilder detectEncryption(final Predicate<MimeMessage> predicate) {
		this.config.setEncryptedPred(predicate);
		return this;
	}

	public OutgoingMailHandlerBuilder checkFallbackKey(final Predicate<ECryptographyType> predicate) {
		this.config.setCheckFallbackKey(predicate);
		return this;
	}

	public OutgoingMailHandlerBuilder failureNotificationText(final String text) {
		this.config.setFailureNotifyText(text);
		return this;
	}

	public OutgoingMailHandlerBuilder secureDeliveryPlugin(final ISecureDeliveryPlugin plugin) {
		this.config.setSecureDeliveryPlugin(plugin);
		return this;
	}

	/**
	 * Overrides the configuration's default of 10000 ms; the value is stored unchecked, so zero or
	 * negative values pass through as well.
	 */
	public OutgoingMailHandlerBuilder deliveryPluginTimeoutMs(final long timeoutMs) {
		this.config.setDeliveryPluginTimeoutMs(timeoutMs);
		return this;
	}

}
