/*
 * Signs a MIME message with PGP or S/MIME using the sender's own secret key from the key service,
 * and reports the outcome in a SigningResult. sign chooses the format and passes a format-specific
 * signer and key lookup to the private generic sign. That method finds the sender, records the
 * key's validity and signs only when the key is valid. Signers are created from the configuration
 * on first use and reused for later calls.
 */
package net.brilara.uptrust.service.cryptography.impl;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.function.Function;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.mail.sign.IMailSigner;
import net.brilara.cryptography.mail.sign.ISigningResult;
import net.brilara.cryptography.mail.sign.PgpMailSigner;
import net.brilara.cryptography.mail.sign.SmimeMailSigner;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.uptrust.service.cryptography.ISigningService;
import net.brilara.uptrust.service.cryptography.config.SigningServiceConfiguration;

public class SigningService extends CryptographicService<ISigningService.SigningResult, SigningServiceConfiguration>
		implements ISigningService {

	private PgpMailSigner pgpSigner;
	private SmimeMailSigner smimeSigner;

	/**
	 * Constructor.
	 * 
	 * @param config the configuration
	 */
	public SigningService(final SigningServiceConfiguration config) {
		super(config);
	}

	@Override
	public SigningResult sign(final MimeMessage msg, final ECryptographyType cryptography) {
		final String msgId = MessageUtil.getMessageId(msg);
		this.getLog().debug("Signing {} message with ID \"{}\".", cryptography, msgId);

		final SigningResult result = new SigningResult();
		result.setMessage(msg);

		// cryptography must not be null, as switching on a null enum throws NullPointerException.
		// NONE and unknown values leave the result with only the message set.
		switch (cryptography) {
		case PGP:
			this.signPgp(result);
			break;

		case SMIME:
			this.signSmime(result);
			break;

		case NONE:
			this.getLog().debug("Message was explicitly not signed.");
			break;

		default:
			this.getLog().error("Unknown cryptography encountered. Message will not be signed. Usage: {}", cryptography);
			break;
		}

		this.getLog().debug("Signing result for message with ID \"{}\": {}", msgId, result);
		return result;
	}

	private void signPgp(final SigningResult result) {
		this.sign(result, this.getPgpSigner(), this::providePgpSignKey);
	}

	private PgpMailSigner getPgpSigner() {
		if (this.pgpSigner == null)
			this.pgpSigner = this.createPgpSigner();
		return this.pgpSigner;
	}

	private PgpMailSigner createPgpSigner() {
		final PgpMailSigner signer = new PgpMailSigner(this.getConfig().getSession());
		signer.setProductInfo(this.getConfig().getProductInfo());
		return signer;
	}

	private PgpSignKey providePgpSignKey(final String email) {
		return this.provideKey(email, PgpSignKey.class);
	}

	private void signSmime(final SigningResult result) {
		this.sign(result, this.getSmimeSigner(), this::provideSmimeSignKey);
	}

	private SmimeMailSigner getSmimeSigner() {
		if (this.smimeSigner == null)
			this.smimeSigner = this.createSmimeSigner();
		return this.smimeSigner;
	}

	private SmimeMailSigner createSmimeSigner() {
		final SmimeMailSigner signer = new SmimeMailSigner(this.getConfig().getSession());
		signer.setProductInfo(this.getConfig().getProductInfo());
		return signer;
	}

	private SmimeSignKey provideSmimeSignKey(final String email) {
		return this.provideKey(email, SmimeSignKey.class);
	}

	private <T extends ISecretCryptographyKey<?>> void sign(final SigningResult result,
			final IMailSigner<T, ? extends ISigningResult> signer, final Function<String, T> keyProvider) {
		final MimeMessage msg = result.getMessage();
		final Address address = this.getAddress(msg);
		// Without a From address no key can be looked up. The result gets ERROR validity and a
		// MessagingException instead of a signature, and cryptography stays unset.
		if (address == null) {
			result.setValidity(EKeyValidity.ERROR);
			result.setException(new MessagingException(
					"Could not determine sender of message of with ID \"" + MessageUtil.getMessageId(msg) + "\"."));
			return;
		}
		result.setAddress(address);

		final T key = keyProvider.apply(MessageUtil.getEmail(address));
		// Validity is recorded before the check, so an invalid key is still reported while the
		// message is returned unsigned with no exception.
		result.setValidity(key.getKeyValidity());
		if (!key.isValid())
			return;

		// Nothing here is caught, so exceptions thrown by the key lookup or by the signer itself
		// reach the caller of the public sign.
		final ISigningResult signResult = signer.sign(msg, key);
		result.setCryptography(signResult.getCryptography());
		result.setException(signResult.getException());
	}

	private Address getAddress(final MimeMessage msg) {
		// An empty Optional becomes null, which the private sign treats as a missing sender.
		return MessageUtil.getFrom(msg).orElse(null);
	}

}
