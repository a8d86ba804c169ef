/*
 * Declares the central entry point that hands out configuration, product information and a mail
 * session inherited from ISessionProvider. It also has one accessor for each sub-service: the
 * cryptographic, mail authentication, address rewriting, password and license services. Callers
 * reach every sub-service through this interface.
 */
package net.brilara.uptrust.service;

import jakarta.mail.internet.MimeMessage;

import java.util.Optional;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.mail.ISessionProvider;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.uptrust.service.authresult.IDkimService;
import net.brilara.uptrust.service.authresult.ISpfService;
import net.brilara.uptrust.service.cryptography.IDecryptionService;
import net.brilara.uptrust.service.cryptography.IEncryptionService;
import net.brilara.uptrust.service.cryptography.IExtractionService;
import net.brilara.uptrust.service.cryptography.ISigningService;
import net.brilara.uptrust.service.cryptography.IValidationService;
import net.brilara.uptrust.service.decorator.IDecoratorService;
import net.brilara.uptrust.service.key.IKeyService;
import net.brilara.uptrust.service.license.ILicenseService;
import net.brilara.uptrust.service.password.IPasswordService;
import net.brilara.uptrust.service.srs.ISrsService;

import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.tree.ImmutableNode;

public interface IUptrustService extends ISessionProvider {
	public HierarchicalConfiguration<ImmutableNode> getConfig();
	/**
	 * Reports whether processing is switched off as a whole.
	 */
	public boolean isDisabled();
	/**
	 * Classifies which cryptography, if any, a message carries.
	 */
	public ECryptographyType determineCryptography(MimeMessage msg);
	/**
	 * Reports whether the fallback key for the given cryptography type can be used.
	 */
	public boolean checkFallbackKey(ECryptographyType type);

	public ProductInformation getProductInfo();

	/**
	 * Empty when no primary domain can be determined from the configuration.
	 */
	public Optional<String> getPrimaryDomain();

	public IKeyService getKeyService();
	public IEncryptionService getEncryptionService();
	public IDecryptionService getDecryptionService();
	public ISigningService getSigningService();
	public IValidationService getValidationService();
	public IExtractionService getExtractionService();
	public IDecoratorService getDecoratorService();
	public IDkimService getDkimService();
	public ISpfService getSpfService();
	public ISrsService getSrsService();
	public IPasswordService getPasswordService();
	public ILicenseService getLicenseService();
}
