/*
 * Mutable holder for what AppendMailHandler reads: the cryptographic usage mode, the license,
 * encryption and signing services, and the function and predicate that detect existing protection.
 * Any field may be null. AppendMailHandler treats a null encryption or signing service as a step
 * that succeeds without changing anything, and a null detection function as a reason to skip
 * processing.
 */
package net.brilara.uptrust.proxy.imap.processor.append;

import jakarta.mail.internet.MimeMessage;

import java.util.function.Function;
import java.util.function.Predicate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.uptrust.service.cryptography.IEncryptionService;
import net.brilara.uptrust.service.cryptography.ISigningService;
import net.brilara.uptrust.service.cryptography.config.CryptographyServiceConfiguration;
import net.brilara.uptrust.service.license.ILicenseService;

public class AppendMailHandlerConfiguration {
	private CryptographyServiceConfiguration.ECryptographyUsage cryptographicUsage;
	private ILicenseService licenseService;
	private IEncryptionService encryptionService;
	private ISigningService signingService;
	/**
	 * Returns NONE for messages without cryptography and otherwise the type found; that type is
	 * reused when an already protected message gets extra encryption.
	 */
	private Function<MimeMessage, ECryptographyType> detectCryptoFunc;
	/**
	 * True when a message with existing cryptography already counts as encrypted and needs no
	 * further encryption.
	 */
	private Predicate<MimeMessage> encryptedPred;

	public AppendMailHandlerConfiguration() {
		// Default constructor
	}
	/**
	 * Copies each reference, so the new object has its own fields but shares the services,
	 * function and predicate with the source; a null argument throws a NullPointerException.
	 */
	public AppendMailHandlerConfiguration(final AppendMailHandlerConfiguration config) {
		setCryptographicUsage(config.getCryptographicUsage());
		setLicenseService(config.getLicenseService());
		setEncryptionService(config.getEncryptionService());
		setSigningService(config.getSigningService());
		setDetectCryptoFunc(config.getDetectCryptoFunc());
		setEncryptedPred(config.getEncryptedPred());
	}

	public CryptographyServiceConfiguration.ECryptographyUsage getCryptographicUsage() {
		return cryptographicUsage;
	}
	public void setCryptographicUsage(CryptographyServiceConfiguration.ECryptographyUsage cryptographicUsage) {
		this.cryptographicUsage = cryptographicUsage;
	}

	public ILicenseService getLicenseService() {
		return licenseService;
	}
	public void setLicenseService(ILicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public IEncryptionService getEncryptionService() {
		return encryptionService;
	}
	public void setEncryptionService(IEncryptionService encryptionService) {
		this.encryptionService = encryptionService;
	}

	public ISigningService getSigningService() {
		return signingService;
	}
	public void setSigningService(ISigningService signingService) {
		this.signingService = signingService;
	}

	public Function<MimeMessage, ECryptographyType> getDetectCryptoFunc() {
		return detectCryptoFunc;
	}
	public void setDetectCryptoFunc(Function<MimeMessage, ECryptographyType> detectCryptoFunc) {
		this.detectCryptoFunc = detectCryptoFunc;
	}

	public Predicate<MimeMessage> getEncryptedPred() {
		return encryptedPred;
	}
	public void setEncryptedPred(Predicate<MimeMessage> encryptedPred) {
		this.encryptedPred = encryptedPred;
	}
}
