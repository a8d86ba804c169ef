/*
 * Collects AppendMailHandler settings through fluent setters and turns them into a handler. A
 * builder starts from empty(), which presets the default cryptographic usage, or from from(),
 * which reads the usage from an external configuration; every other setting stays null until it is
 * set. build() passes a copy of the collected settings, so changing the builder afterwards does
 * not alter handlers already built, although the service, function and predicate objects are
 * shared.
 */
package net.brilara.uptrust.proxy.imap.processor.append;

import jakarta.mail.internet.MimeMessage;

import java.util.function.Function;
import java.util.function.Predicate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.uptrust.service.config.converter.EnumConverter;
import net.brilara.uptrust.service.config.defaults.OutgoingMailDefaults;
import net.brilara.uptrust.service.cryptography.IEncryptionService;
import net.brilara.uptrust.service.cryptography.ISigningService;
import net.brilara.uptrust.service.cryptography.config.CryptographyServiceConfiguration;
import net.brilara.uptrust.service.license.ILicenseService;

import org.apache.commons.configuration2.ImmutableConfiguration;

public class AppendMailHandlerBuilder {
	/**
	 * Configuration key read by from(); OutgoingMailDefaults.PROTECTION is passed to the
	 * converter's get as the default value.
	 */
	private static final String CRYPTOGRAPHIC_USAGE_KEY = "protection";

	private final AppendMailHandlerConfiguration config;

	public static AppendMailHandlerBuilder empty() {
		return new AppendMailHandlerBuilder().cryptographicUsage(OutgoingMailDefaults.PROTECTION);
	}
	public static AppendMailHandlerBuilder from(final ImmutableConfiguration config) {
		final CryptographyServiceConfiguration.ECryptographyUsage cryptoUsage = new EnumConverter<>(CryptographyServiceConfiguration.ECryptographyUsage.class)
				.from(config, CRYPTOGRAPHIC_USAGE_KEY).get(OutgoingMailDefaults.PROTECTION);
		return empty().cryptographicUsage(cryptoUsage);
	}

	/**
	 * Private, so instances are created only through the static factories.
	 */
	private AppendMailHandlerBuilder() {
		config = new AppendMailHandlerConfiguration();
	}

	public AppendMailHandler build() {
		// The copy constructor decouples the handler from later builder calls.
		return new AppendMailHandler(new AppendMailHandlerConfiguration(config));
	}

	public AppendMailHandlerBuilder cryptographicUsage(final CryptographyServiceConfiguration.ECryptographyUsage usage) {
		config.setCryptographicUsage(usage);
		return this;
	}

	public AppendMailHandlerBuilder checkLicenseWith(final ILicenseService service) {
		config.setLicenseService(service);
		return this;
	}
	public AppendMailHandlerBuilder encryptWith(final IEncryptionService service) {
		config.setEncryptionService(service);
		return this;
	}
	public AppendMailHandlerBuilder signWith(final ISigningService service) {
		config.setSigningService(service);
		return this;
	}
	public AppendMailHandlerBuilder detectCrypto(final Function<MimeMessage, ECryptographyType> function) {
		config.setDetectCryptoFunc(function);
		return this;
	}
	/**
	 * The predicate is consulted only for messages that already have cryptography, to decide
	 * whether they still need encryption.
	 */
	public AppendMailHandlerBuilder detectEncryption(final Predicate<MimeMessage> predicate) {
		config.setEncryptedPred(predicate);
		return this;
	}
}
