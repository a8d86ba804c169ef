/*
 * Mutable holder for everything an OutgoingMailHandler is built with: protection usage and failure
 * behaviour, the license, encryption, signing, DKIM, SPF and key services, three
 * message-inspection functions, the failure notification text, and a secure delivery plugin with
 * its timeout. OutgoingMailHandlerBuilder writes into one instance through the setters and gives
 * each handler a copy made by the copy constructor. No setter validates its argument, so every
 * field except the timeout stays null until it is set.
 */
package net.brilara.uptrust.proxy.base.handler.outgoing;

import jakarta.mail.internet.MimeMessage;

import java.util.function.Function;
import java.util.function.Predicate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.uptrust.plugin.delivery.ISecureDeliveryPlugin;
import net.brilara.uptrust.service.authresult.IDkimService;
import net.brilara.uptrust.service.authresult.ISpfService;
import net.brilara.uptrust.service.cryptography.IEncryptionService;
import net.brilara.uptrust.service.cryptography.ISigningService;
import net.brilara.uptrust.service.cryptography.config.CryptographyServiceConfiguration.ECryptographyUsage;
import net.brilara.uptrust.service.cryptography.config.EProtectionFailureBehaviour;
import net.brilara.uptrust.service.key.IKeyService;
import net.brilara.uptrust.service.license.ILicenseService;

public class OutgoingMailHandlerConfiguration {

	/**
	 * Object fields start as null, and the no-argument constructor leaves them that way.
	 */
	private ECryptographyUsage cryptographicUsage;
	private EProtectionFailureBehaviour failureBehaviour;
	private ILicenseService licenseService;
	private IEncryptionService encryptionService;
	private ISigningService signingService;
	private IDkimService dkimService;
	private ISpfService spfService;
	private IKeyService keyService;
	/**
	 * Function from a MimeMessage to an ECryptographyType; like the two predicates below, it is
	 * stored and copied as a reference.
	 */
	private Function<MimeMessage, ECryptographyType> detectCryptoFunc;
	private Predicate<MimeMessage> encryptedPred;
	private Predicate<ECryptographyType> checkFallbackKey;
	private String failureNotifyText;
	private ISecureDeliveryPlugin secureDeliveryPlugin;
	/**
	 * Default of 10000 ms, that is 10 seconds, kept by any instance whose setter is never called.
	 */
	private long deliveryPluginTimeoutMs = 10000L;

	public OutgoingMailHandlerConfiguration() {}

	/**
	 * Copies each of the fourteen fields through its getter and setter, so any new field must also
	 * be added here or copies will drop it. The copy is shallow: services, functions and the
	 * plugin are the same instances as in the source, while enums, the String and the long need no
	 * deeper copy. A null source throws NullPointerException at the first getter.
	 */
	public OutgoingMailHandlerConfiguration(final OutgoingMailHandlerConfiguration config) {
		this.setCryptographicUsage(config.getCryptographicUsage());
		this.setFailureBehaviour(config.getFailureBehaviour());
		this.setLicenseService(config.getLicenseService());
		this.setEncryptionService(config.getEncryptionService());
		this.setSigningService(config.getSigningService());
		this.setDkimService(config.getDkimService());
		this.setSpfService(config.getSpfService());
		this.setKeyService(config.getKeyService());
		this.setDetectCryptoFunc(config.getDetectCryptoFunc());
		this.setEncryptedPred(config.getEncryptedPred());
		this.setCheckFallbackKey(config.getCheckFallbackKey());
		this.setFailureNotifyText(config.getFailureNotifyText());
		this.setSecureDeliveryPlugin(config.getSecureDeliveryPlugin());
		this.setDeliveryPluginTimeoutMs(config.getDeliveryPluginTimeoutMs());
	}

	public ECryptographyUsage getCryptographicUsage() {
		return this.cryptographicUsage;
	}

	public void setCryptographicUsage(final ECryptographyUsage cryptographicUsage) {
		this.cryptographicUsage = cryptographicUsage;
	}

	public EProtectionFailureBehaviour getFailureBehaviour() {
		return this.failureBehaviour;
	}

	public void setFailureBehaviour(final EProtectionFailureBehaviour failureBehaviour) {
		this.failureBehaviour = failureBehaviour;
	}

	public ILicenseService getLicenseService() {
		return this.licenseService;
	}

	public void setLicenseService(final ILicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public IEncryptionService getEncryptionService() {
		return this.encryptionService;
	}

	public void setEncryptionService(final IEncryptionService encryptionService) {
		this.encryptionService = encryptionService;
	}

	public ISigningService getSigningService() {
		return this.signingService;
	}

	public void setSigningService(final ISigningService signingService) {
		this.signingService = signingService;
	}

	public IDkimService getDkimService() {
		return this.dkimService;
	}

	public void setDkimService(final IDkimService dkimService) {
		this.dkimService = dkimService;
	}

	public ISpfService getSpfService() {
		return this.spfService;
	}

	public void setSpfService(final ISpfService spfService) {
		this.spfService = spfService;
	}

	public IKeyService getKeyService() {
		return this.keyService;
	}

	public void setKeyService(final IKeyService keyService) {
		this.keyService = keyService;
	}

	public Function<MimeMessage, ECryptographyType> getDetectCryptoFunc() {
		return this.detectCryptoFunc;
	}

	public void setDetectCryptoFunc(final Function<MimeMessage, ECryptographyType> detectCryptoFunc) {
		this.detectCryptoFunc = detectCryptoFunc;
	}

	public Predicate<MimeMessage> getEncryptedPred() {
		return this.encryptedPred;
	}

	public void setEncryptedPred(final Predicate<MimeMessage> encryptedPred) {
		this.encryptedPred = encryptedPred;
	}

	public Predicate<ECryptographyType> getCheckFallbackKey() {
		return this.checkFallbackKey;
	}

	public void setCheckFallbackKey(final Predicate<ECryptographyType> checkFallbackKey) {
		this.checkFallbackKey = checkFallbackKey;
	}

	public ISecureDeliveryPlugin getSecureDeliveryPlugin() {
		return this.secureDeliveryPlugin;
	}

	public void setSecureDeliveryPlugin(final ISecureDeliveryPlugin secureDeliveryPlugin) {
		this.secureDeliveryPlugin = secureDeliveryPlugin;
	}

	public String getFailureNotifyText() {
		return this.failureNotifyText;
	}

	public void setFailureNotifyText(final String failureNotifyText) {
		this.failureNotifyText = failureNotifyText;
	}

	public long getDeliveryPluginTimeoutMs() {
		return this.deliveryPluginTimeoutMs;
	}

	/**
	 * Any value is stored without a check, including zero or negative ones.
	 */
	public void setDeliveryPluginTimeoutMs(final long deliveryPluginTimeoutMs) {
		this.deliveryPluginTimeoutMs = deliveryPluginTimeoutMs;
	}
}
