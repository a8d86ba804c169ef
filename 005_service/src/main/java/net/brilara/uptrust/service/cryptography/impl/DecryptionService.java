/*
 * Decides whether a MIME message is S/MIME- or PGP-encrypted and decrypts it in place with a key
 * fetched from the configured key service, reporting the outcome in a DecryptionResult. Both
 * public methods check S/MIME before PGP, so a message matched by both is handled as S/MIME. One
 * decryptor per format is built from the configuration on first use and kept for later calls. The
 * private generic decrypt does the work shared by both formats, and failures are logged and stored
 * in the result instead of being thrown.
 */
package net.brilara.uptrust.service.cryptography.impl;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.mail.IKeyProvider;
import net.brilara.cryptography.mail.decrypt.IMailDecryptor;
import net.brilara.cryptography.mail.decrypt.PgpMailDecryptor;
import net.brilara.cryptography.mail.decrypt.SmimeMailDecryptor;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientId;
import net.brilara.uptrust.service.cryptography.IDecryptionService;
import net.brilara.uptrust.service.cryptography.config.DecryptionServiceConfiguration;

public class DecryptionService
		extends CryptographicService<IDecryptionService.DecryptionResult, DecryptionServiceConfiguration>
		implements IDecryptionService {

	/**
	 * Null until the first PGP check or decryption. decryptPgp reads the preferred-algorithm flag
	 * back from this same instance.
	 */
	private PgpMailDecryptor pgpDecryptor;
	private SmimeMailDecryptor smimeDecryptor;

	/**
	 * Constructor.
	 * 
	 * @param config the configuration of this service
	 */
	public DecryptionService(final DecryptionServiceConfiguration config) {
		super(config);
	}

	@Override
	public boolean isEncrypted(final MimeMessage msg) {
		try {
			// PGP is only checked when the S/MIME check returns false. An exception from the
			// S/MIME check skips the PGP check and is reported as not encrypted.
			return this.isSmimeEncrypted(msg) || this.isPgpEncrypted(msg);
		} catch (final Exception e) {
			this.getLog().error("Could not check whether message with ID \"" + MessageUtil.getMessageId(msg)
					+ "\" is encrypted. Error message: " + e.getMessage(), e);
			return false;
		}
	}

	@Override
	public DecryptionResult decrypt(final MimeMessage msg) {
		final String msgId = MessageUtil.getMessageId(msg);
		this.getLog().debug("Decrypting message with ID \"{}\".", msgId);

		final DecryptionResult result = new DecryptionResult();
		result.setMessage(msg);

		try {
			// The format check runs again here, so callers need not call isEncrypted first. A
			// message matching neither format is left untouched.
			if (this.isSmimeEncrypted(msg)) {
				this.decryptSmime(result);
			} else if (this.isPgpEncrypted(msg)) {
				this.decryptPgp(result);
			}
		} catch (final Exception e) {
			this.getLog().error("Could not decrypt message with ID \"" + msgId + "\". Error message: " + e.getMessage(),
					e);
			// If the failure happened inside the private decrypt, cryptography already holds the
			// format that was attempted.
			result.setException(e);
		}

		// Null here means neither format matched or the format check itself threw. For example, an
		// S/MIME check that throws leaves the result as NONE plus the exception.
		if (result.getCryptography() == null)
			result.setCryptography(ECryptographyType.NONE);

		this.getLog().debug("Decryption result for message with ID \"{}\": {}", msgId, result);
		return result;
	}

	private boolean isPgpEncrypted(final MimeMessage msg) throws IOException, MessagingException {
		return this.isEncrypted(msg, this.getPgpDecryptor());
	}

	private void decryptPgp(final DecryptionResult result) throws IOException, MessagingException {
		this.decrypt(result, this.getPgpDecryptor(), this::providePgpDecryptionKey, ECryptographyType.PGP);
		// This must follow the decrypt call, because the flag is read from the shared decryptor
		// after it has processed this message.
		result.setPreferredCryptography(this.getPgpDecryptor().isPreferredAlgorithmUsed());
	}

	private PgpMailDecryptor getPgpDecryptor() {
		if (this.pgpDecryptor == null)
			this.pgpDecryptor = this.createPgpDecryptor();
		return this.pgpDecryptor;
	}

	private PgpMailDecryptor createPgpDecryptor() {
		final PgpMailDecryptor decryptor = new PgpMailDecryptor(this.getConfig().getSession());
		decryptor.setProductInfo(this.getConfig().getProductInfo());
		decryptor.setCheckInline(this.getConfig().isPgpCheckInline());
		decryptor.setBinaryRegex(this.getConfig().getPgpBinaryRegex());
		return decryptor;
	}

	/**
	 * The key service is queried with a Long ID for PGP but with a RecipientId for S/MIME. The
	 * decryptor supplies the identifier through the method reference.
	 */
	private PgpDecryptionKey providePgpDecryptionKey(final Long id) {
		return this.provideKey(id, PgpDecryptionKey.class);
	}

	private boolean isSmimeEncrypted(final MimeMessage msg) throws IOException, MessagingException {
		return this.isEncrypted(msg, this.getSmimeDecryptor());
	}

	private void decryptSmime(final DecryptionResult result) throws IOException, MessagingException {
		this.decrypt(result, this.getSmimeDecryptor(), this::provideSmimeDecryptionKey, ECryptographyType.SMIME);
		// S/MIME decryptions are always marked as using the preferred cryptography, without asking
		// the decryptor.
		result.setPreferredCryptography(true);
	}

	private SmimeMailDecryptor getSmimeDecryptor() {
		if (this.smimeDecryptor == null)
			this.smimeDecryptor = this.createSmimeDecryptor();
		return this.smimeDecryptor;
	}

	private SmimeMailDecryptor createSmimeDecryptor() {
		final SmimeMailDecryptor decryptor = new SmimeMailDecryptor(this.getConfig().getSession());
		decryptor.setProductInfo(this.getConfig().getProductInfo());
		return decryptor;
	}

	private SmimeDecryptionKey provideSmimeDecryptionKey(final RecipientId id) {
		return this.provideKey(id, SmimeDecryptionKey.class);
	}

	private boolean isEncrypted(final MimeMessage msg, final IMailDecryptor<?, ?> decryptor)
			throws IOException, MessagingException {
		return decryptor.isEncrypted(msg);
	}

	private <T extends ISecretCryptographyKey<?>, U> void decrypt(final DecryptionResult result,
			final IMailDecryptor<T, U> decryptor, final IKeyProvider<U, T> key, final ECryptographyType cryptography)
			throws IOException, MessagingException {
		// Set before decrypting so that a failed decryption still reports which format was
		// attempted.
		result.setCryptography(cryptography);
		this.getLog().debug("Decrypting {} message with ID \"{}\".", cryptography,
				MessageUtil.getMessageId(result.getMessage()));
		decryptor.decryptMessage(result.getMessage(), key);
	}

}
