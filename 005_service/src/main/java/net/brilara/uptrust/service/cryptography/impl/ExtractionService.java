/*
 * Detects whether a MIME message carries a PGP or S/MIME public key and extracts it into an
 * ExtractionResult, together with the sender address. extract runs DetectCryptographyVisitor over
 * the message and dispatches to extractPgp or extractSmime. Each of these builds a fresh extractor
 * from the configuration on every call. The result reports PGP or SMIME only when a valid key was
 * found, and NONE otherwise.
 */
package net.brilara.uptrust.service.cryptography.impl;

import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.mail.visitor.extract.PgpMailExtractor;
import net.brilara.cryptography.mail.visitor.extract.SmimeMailExtractor;
import net.brilara.cryptography.mail.visitor.specific.DetectCryptographyVisitor;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.uptrust.service.cryptography.IExtractionService;
import net.brilara.uptrust.service.cryptography.config.ExtractionServiceConfiguration;

public class ExtractionService
		extends CryptographicService<IExtractionService.ExtractionResult, ExtractionServiceConfiguration>
		implements IExtractionService {

	/**
	 * Constructor.
	 * 
	 * @param config the configuration of this service
	 */
	public ExtractionService(final ExtractionServiceConfiguration config) {
		super(config);
	}

	@Override
	public ExtractionResult extract(final MimeMessage msg) {
		final ExtractionResult result = new ExtractionResult();
		// A null message yields NONE with no message, address or exception set.
		if (msg == null) {
			result.setCryptography(ECryptographyType.NONE);
			return result;
		}
		result.setMessage(msg);

		this.getLog().debug("Extracting keys from message with ID \"{}\".", result.getMessageId());

		result.setAddress(MessageUtil.getFrom(msg).orElse(null));

		final DetectCryptographyVisitor visitor = new DetectCryptographyVisitor();
		try {
			visitor.visit(result.getMessage());
			switch (visitor.getResult()) {
			case PGP:
				this.extractPgp(result);
				break;
			case SMIME:
				this.extractSmime(result);
				break;
			default:
				result.setCryptography(ECryptographyType.NONE);
				break;
			}

		} catch (final Exception e) {
			this.getLog().error("Could not extract key from message with ID \"" + result.getMessageId() + "\".", e);
			result.setException(e);
		}

		// Still null when the extracted key was invalid or an exception occurred. For example, a
		// PGP message whose key fails isValid reports NONE with no key.
		if (result.getCryptography() == null)
			result.setCryptography(ECryptographyType.NONE);

		this.getLog().debug("Extraction result for message with ID \"{}\": {}", result.getMessageId(), result);
		return result;
	}

	private void extractPgp(final ExtractionResult result) {
		final PgpMailExtractor extractor = new PgpMailExtractor(this.getConfig().getSession());
		extractor.setProductInfo(this.getConfig().getProductInfo());

		final PgpEncryptionKey key = extractor.extractPublicKey(result.getMessage());
		// An invalid key is dropped: the result keeps neither the key nor a cryptography value.
		if (key.isValid()) {
			result.setKey(key);
			result.setCryptography(ECryptographyType.PGP);
		}
	}

	private void extractSmime(final ExtractionResult result) {
		final SmimeMailExtractor extractor = new SmimeMailExtractor(this.getConfig().getSession());
		extractor.setProductInfo(this.getConfig().getProductInfo());

		final SmimeEncryptionKey key = extractor.extractPublicKey(result.getMessage());
		if (key.isValid()) {
			result.setKey(key);
			result.setCryptography(ECryptographyType.SMIME);
		}
	}

}
