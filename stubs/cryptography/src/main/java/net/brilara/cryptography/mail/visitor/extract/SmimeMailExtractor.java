// Stand-in for the mail-crypto library: takes the signer certificate out of an S/MIME signed message.
package net.brilara.cryptography.mail.visitor.extract;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.mail.AMailProcessor;
import net.brilara.cryptography.mail.sign.SmimeParts;
import net.brilara.thirdparty.org.bouncycastle.cms.SignerInformation;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESigned;

/**
 * The certificate of the (first) signer of an S/MIME signed message, as the sender's encryption key.
 */
public class SmimeMailExtractor extends AMailProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(SmimeMailExtractor.class);

	public SmimeMailExtractor(final Session session) {
		super(session);
	}

	/**
	 * Never null: VALID if the certificate can encrypt, INVALID if not, NOT_FOUND without a signer certificate,
	 * ERROR if the message could not be read.
	 */
	public SmimeEncryptionKey extractPublicKey(final MimeMessage msg) {
		try {
			final SMIMESigned signed = SmimeParts.getSigned(msg);
			if (signed != null) {
				for (final SignerInformation signer : signed.getSignerInfos().getSigners()) {
					final X509Certificate cert = SmimeParts.getSignerCertificate(signed, signer);
					if (cert != null) {
						return new SmimeEncryptionKey(cert);
					}
				}
			}
			return new SmimeEncryptionKey(EKeyValidity.NOT_FOUND);
		} catch (final Exception e) {
			LOG.debug("Could not extract signer certificate: {}", e.getMessage(), e);
			return new SmimeEncryptionKey(EKeyValidity.ERROR);
		}
	}
}
