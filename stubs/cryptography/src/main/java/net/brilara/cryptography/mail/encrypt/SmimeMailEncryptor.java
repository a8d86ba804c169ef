// Stand-in for the mail-crypto library: S/MIME encryption (enveloped-data) with the relocated BouncyCastle.
package net.brilara.cryptography.mail.encrypt;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Collection;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.mail.AMailProcessor;
import net.brilara.cryptography.mail.MailResult;
import net.brilara.cryptography.mail.sign.SmimeParts;
import net.brilara.cryptography.mail.visitor.specific.MimeSupport;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSAlgorithm;
import net.brilara.thirdparty.org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import net.brilara.thirdparty.org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;

/**
 * Encrypts a message in place for every given certificate: RSA certificates by key transport, EC certificates by
 * key agreement (ECDH with an ephemeral key).
 */
public class SmimeMailEncryptor extends AMailProcessor implements IMailEncryptor<SmimeEncryptionKey, IEncryptionResult> {
	private ASN1ObjectIdentifier symmetricKeyAlgorithm = CMSAlgorithm.AES256_CBC;
	private int symmetricKeySize;

	public SmimeMailEncryptor(final Session session) {
		super(session);
	}

	public void setForceSymmetricKeyAlgorithm(final ASN1ObjectIdentifier algorithm) {
		this.symmetricKeyAlgorithm = algorithm;
	}

	/** @param bits the key size, 0 for the algorithm's default */
	public void setForceSymmetricKeySize(final int bits) {
		this.symmetricKeySize = bits;
	}

	@Override
	public IEncryptionResult encryptMessage(final MimeMessage msg, final Collection<SmimeEncryptionKey> keys) {
		if (keys.isEmpty()) {
			return new MailResult(ECryptographyType.NONE, null);
		}
		try {
			final Provider provider = SecurityUtil.getProvider();
			final SMIMEEnvelopedGenerator generator = new SMIMEEnvelopedGenerator();
			for (final SmimeEncryptionKey key : keys) {
				final X509Certificate cert = key.getKey();
				if (cert.getPublicKey() instanceof final ECPublicKey ecKey) {
					final KeyPairGenerator ephemeral = KeyPairGenerator.getInstance("EC", provider);
					ephemeral.initialize(ecKey.getParams());
					final KeyPair pair = ephemeral.generateKeyPair();
					generator.addRecipientInfoGenerator(new JceKeyAgreeRecipientInfoGenerator(
							CMSAlgorithm.ECDH_SHA256KDF, pair.getPrivate(), pair.getPublic(), CMSAlgorithm.AES128_WRAP)
							.addRecipient(cert).setProvider(provider));
				} else {
					generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider(provider));
				}
			}
			final JceCMSContentEncryptorBuilder encryptor = this.symmetricKeySize > 0
					? new JceCMSContentEncryptorBuilder(this.symmetricKeyAlgorithm, this.symmetricKeySize)
					: new JceCMSContentEncryptorBuilder(this.symmetricKeyAlgorithm);
			SmimeParts.replaceContent(msg,
					generator.generate(MimeSupport.detachedContent(msg), encryptor.setProvider(provider).build()));
			return new MailResult(ECryptographyType.SMIME, null);
		} catch (final Exception e) {
			return new MailResult(ECryptographyType.NONE, e);
		}
	}
}
