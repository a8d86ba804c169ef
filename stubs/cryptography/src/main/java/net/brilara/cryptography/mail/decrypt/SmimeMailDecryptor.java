// Stand-in for the mail-crypto library: S/MIME decryption (enveloped-data) with the relocated BouncyCastle.
package net.brilara.cryptography.mail.decrypt;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.mail.AMailProcessor;
import net.brilara.cryptography.mail.IKeyProvider;
import net.brilara.cryptography.mail.sign.SmimeParts;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSException;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyAgreeRecipientId;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyAgreeRecipientInformation;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientId;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientInformation;
import net.brilara.thirdparty.org.bouncycastle.cms.Recipient;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientId;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientInformation;
import net.brilara.thirdparty.org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import net.brilara.thirdparty.org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEEnveloped;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEException;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEUtil;

/**
 * Decrypts an S/MIME enveloped message in place with the first recipient whose private key the key provider
 * has.
 */
public class SmimeMailDecryptor extends AMailProcessor implements IMailDecryptor<SmimeDecryptionKey, RecipientId> {

	public SmimeMailDecryptor(final Session session) {
		super(session);
	}

	/**
	 * application/(x-)pkcs7-mime with smime-type enveloped-data, or without smime-type if the content is
	 * enveloped-data.
	 */
	@Override
	public boolean isEncrypted(final MimeMessage msg) throws IOException, MessagingException {
		return SmimeParts.isPkcs7Mime(msg, "enveloped-data", CMSObjectIdentifiers.envelopedData);
	}

	@Override
	public void decryptMessage(final MimeMessage msg, final IKeyProvider<RecipientId, SmimeDecryptionKey> keyProvider)
			throws IOException, MessagingException {
		final Provider provider = SecurityUtil.getProvider();
		final SMIMEEnveloped enveloped;
		try {
			enveloped = new SMIMEEnveloped(msg);
		} catch (final CMSException e) {
			throw new MessagingException("Could not read S/MIME enveloped data: " + e.getMessage(), e);
		}
		final List<String> recipients = new ArrayList<>();
		Exception failure = null;
		for (final RecipientInformation info : enveloped.getRecipientInfos().getRecipients()) {
			recipients.add(describe(info.getRID()));
			if (!(info instanceof KeyTransRecipientInformation) && !(info instanceof KeyAgreeRecipientInformation)) {
				continue;
			}
			final SmimeDecryptionKey key = keyProvider.provideKey(info.getRID());
			if (!key.isValid()) {
				continue;
			}
			final Recipient recipient = info instanceof KeyAgreeRecipientInformation
					? new JceKeyAgreeEnvelopedRecipient(key.getKey()).setProvider(provider)
					: new JceKeyTransEnvelopedRecipient(key.getKey()).setProvider(provider);
			final byte[] content;
			try {
				content = info.getContent(recipient);
			} catch (final CMSException e) {
				failure = e;
				continue;
			}
			try {
				SmimeParts.replaceContent(msg, SMIMEUtil.toMimeBodyPart(content));
			} catch (final SMIMEException e) {
				throw new MessagingException("Could not read decrypted content: " + e.getMessage(), e);
			}
			return;
		}
		if (failure != null) {
			throw new MessagingException("Could not decrypt S/MIME message: " + failure.getMessage(), failure);
		}
		throw new MessagingException("Found no valid private key for the recipients " + recipients);
	}

	private static String describe(final RecipientId rid) {
		if (rid instanceof final KeyTransRecipientId id) {
			return id.getIssuer() + " #" + id.getSerialNumber();
		}
		if (rid instanceof final KeyAgreeRecipientId id) {
			return id.getIssuer() + " #" + id.getSerialNumber();
		}
		return rid.getClass().getSimpleName();
	}
}
