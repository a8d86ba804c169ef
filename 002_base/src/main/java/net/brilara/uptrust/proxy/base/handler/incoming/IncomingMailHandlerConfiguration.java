/*
 * Mutable holder for the services and flags an incoming handler reads on each message. The builder
 * fills one instance and gives each handler a copy. The copy shares the same service objects but
 * not the fields, so later setter calls on the builder's instance leave built handlers unchanged.
 */
package net.brilara.uptrust.proxy.base.handler.incoming;

import net.brilara.uptrust.service.cryptography.IDecryptionService;
import net.brilara.uptrust.service.cryptography.IExtractionService;
import net.brilara.uptrust.service.cryptography.IValidationService;
import net.brilara.uptrust.service.decorator.IDecoratorService;
import net.brilara.uptrust.service.key.IKeyService;
import net.brilara.uptrust.service.license.ILicenseService;

public class IncomingMailHandlerConfiguration {
	/**
	 * The handler skips decryption, validation, decoration or key storage when the matching
	 * service is null. A null extraction service yields a default extraction result instead.
	 */
	private ILicenseService licenseService;
	private IDecryptionService decryptionService;
	private IValidationService validationService;
	private IExtractionService extractionService;
	private IDecoratorService decoratorService;
	private IKeyService keyService;
	
	/**
	 * Defaults are trust checking on and both protection flags off. These match the builder's
	 * fallbacks for missing configuration keys.
	 */
	private boolean onFolderAccessProtection = false;
	private boolean clientSupportsProtection = false;
	private boolean checkTrust = true;
	
	public IncomingMailHandlerConfiguration() { }
	
	/**
	 * Copies the flags and service references field by field, and the service objects are shared
	 * with the source. A null source throws NullPointerException on the first getter call.
	 */
	public IncomingMailHandlerConfiguration(final IncomingMailHandlerConfiguration config) {
		setCheckTrust(config.isCheckTrust());
		setClientSupportsProtection(config.isClientSupportsProtection());
		setOnFolderAccessProtection(config.isOnFolderAccessProtection());
		
		setLicenseService(config.getLicenseService());
		setDecoratorService(config.getDecoratorService());
		setDecryptionService(config.getDecryptionService());
		setValidationService(config.getValidationService());
		setExtractionService(config.getExtractionService());
		setKeyService(config.getKeyService());
	}

	public ILicenseService getLicenseService() {
		return licenseService;
	}

	public void setLicenseService(final ILicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public IDecryptionService getDecryptionService() {
		return decryptionService;
	}

	public void setDecryptionService(final IDecryptionService decryptionService) {
		this.decryptionService = decryptionService;
	}

	public IValidationService getValidationService() {
		return validationService;
	}

	public void setValidationService(final IValidationService validationService) {
		this.validationService = validationService;
	}

	public IExtractionService getExtractionService() {
		return extractionService;
	}

	public void setExtractionService(IExtractionService extractionService) {
		this.extractionService = extractionService;
	}

	public IDecoratorService getDecoratorService() {
		return decoratorService;
	}

	public void setDecoratorService(final IDecoratorService decoratorService) {
		this.decoratorService = decoratorService;
	}

	public IKeyService getKeyService() {
		return keyService;
	}

	public void setKeyService(IKeyService keyService) {
		this.keyService = keyService;
	}

	/**
	 * When false, the handler drops TRUST from the expected validations of an unsuccessful result
	 * before judging it, which lets the extracted key be stored.
	 */
	public boolean isCheckTrust() {
		return checkTrust;
	}

	public void setCheckTrust(final boolean checkTrust) {
		this.checkTrust = checkTrust;
	}

	/**
	 * True makes the handler return before any cryptographic processing, leaving the message
	 * unchanged.
	 */
	public boolean isClientSupportsProtection() {
		return clientSupportsProtection;
	}

	public void setClientSupportsProtection(boolean clientSupportsProtection) {
		this.clientSupportsProtection = clientSupportsProtection;
	}

	public boolean isOnFolderAccessProtection() {
		return onFolderAccessProtection;
	}

	public void setOnFolderAccessProtection(boolean onFolderAccessProtection) {
		this.onFolderAccessProtection = onFolderAccessProtection;
	}
}
