/*
 * Fluent builder that collects services and flags into a mutable configuration and builds handlers
 * from a copy of it. from reads three boolean flags from an Apache Commons configuration and
 * leaves the services to the chained setters. build can be called repeatedly, and later builder
 * calls do not change handlers already built.
 */
package net.brilara.uptrust.proxy.base.handler.incoming;

import net.brilara.uptrust.service.cryptography.IDecryptionService;
import net.brilara.uptrust.service.cryptography.IExtractionService;
import net.brilara.uptrust.service.cryptography.IValidationService;
import net.brilara.uptrust.service.decorator.IDecoratorService;
import net.brilara.uptrust.service.key.IKeyService;
import net.brilara.uptrust.service.license.ILicenseService;

import org.apache.commons.configuration2.ImmutableConfiguration;

public class IncomingMailHandlerBuilder {
	private static final String CHECK_TRUST_KEY = "checkTrust";
	private static final String SERVER_SIDE_PROTECTION_HANDLING_KEY = "serverSideProtectionHandling";
	private static final String ON_FOLDER_ACCESS_ENCRYPTION = "onAccessEncryption";
	
	private final IncomingMailHandlerConfiguration config = new IncomingMailHandlerConfiguration();
	
	public static IncomingMailHandlerBuilder empty() {
		return new IncomingMailHandlerBuilder();
	}
	
	public static IncomingMailHandlerBuilder from(final ImmutableConfiguration config) {
		final IncomingMailHandlerBuilder builder = empty();
		
		// A missing key falls back to trust checking on.
		builder.checkTrust(config.getBoolean(CHECK_TRUST_KEY, true));
		// The key is phrased the other way round. serverSideProtectionHandling true, the default,
		// means the client does not support protection, so the handler does process messages.
		builder.clientSupportsProtection(!config.getBoolean(SERVER_SIDE_PROTECTION_HANDLING_KEY, true));
		// Read under the key onAccessEncryption but stored as the on-folder-access flag; it
		// defaults to false.
		builder.onFolderAccessEncryption(config.getBoolean(ON_FOLDER_ACCESS_ENCRYPTION, false));
		
		return builder;
	}
	
	private IncomingMailHandlerBuilder () { }
	
	public IncomingMailHandler build() {
		// Hands over a copy, so the builder's own configuration stays separate from the handler's.
		return new IncomingMailHandler(new IncomingMailHandlerConfiguration(config));
	}
	
	public IncomingMailHandlerBuilder checkLicenseWith(final ILicenseService service) { 
		config.setLicenseService(service);
		return this;
	}
	
	public IncomingMailHandlerBuilder decryptWith(final IDecryptionService service) { 
		config.setDecryptionService(service);
		return this;
	}
	
	public IncomingMailHandlerBuilder validateWith(final IValidationService service) {
		config.setValidationService(service);
		return this;
	}
	
	public IncomingMailHandlerBuilder extractWith(final IExtractionService service) {
		config.setExtractionService(service);
		return this;
	}
	
	public IncomingMailHandlerBuilder decorateWith(final IDecoratorService service) {
		config.setDecoratorService(service);
		return this;
	}
	
	public IncomingMailHandlerBuilder keyService(final IKeyService service) {
		config.setKeyService(service);
		return this;
	}
	
	public IncomingMailHandlerBuilder checkTrust(final boolean checkTrust) {
		config.setCheckTrust(checkTrust);
		return this;
	}
	
	public IncomingMailHandlerBuilder clientSupportsProtection(final boolean supports) {
		config.setClientSupportsProtection(supports);
		return this;
	}
	
	public IncomingMailHandlerBuilder onFolderAccessEncryption(final boolean access) {
		config.setOnFolderAccessProtection(access);
		return this;
	}
}
