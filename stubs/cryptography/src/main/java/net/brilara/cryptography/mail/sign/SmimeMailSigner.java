// Stand-in for the mail-crypto library: S/MIME signing (detached, multipart/signed) with the relocated
// BouncyCastle.
package net.brilara.cryptography.mail.sign;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.Locale;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.mail.AMailProcessor;
import net.brilara.cryptography.mail.MailResult;
import net.brilara.cryptography.mail.visitor.specific.MimeSupport;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaCertStore;
import net.brilara.thirdparty.org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESignedGenerator;

/**
 * Signs a message in place as multipart/signed, with the signer's certificate chain in the signature.
 */
public class SmimeMailSigner extends AMailProcessor implements IMailSigner<SmimeSignKey, ISigningResult> {

	public SmimeMailSigner(final Session session) {
		super(session);
	}

	@Override
	public ISigningResult sign(final MimeMessage msg, final SmimeSignKey key) {
		try {
			final SMIMESignedGenerator generator = new SMIMESignedGenerator();
			generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
					.setProvider(SecurityUtil.getProvider())
					.build(signatureAlgorithm(key.getKey().getAlgorithm()), key.getKey(), key.getCertificate()));
			generator.addCertificates(new JcaCertStore(Arrays.asList(key.getCertificateChain())));
			SmimeParts.replaceContent(msg, SmimeParts.toBodyPart(generator.generate(MimeSupport.detachedContent(msg))));
			return new MailResult(ECryptographyType.SMIME, null);
		} catch (final Exception e) {
			return new MailResult(ECryptographyType.NONE, e);
		}
	}

	private static String signatureAlgorithm(final String keyAlgorithm) {
		return switch (keyAlgorithm.toUpperCase(Locale.ROOT)) {
		case "RSA" -> "SHA256withRSA";
		case "EC", "ECDSA" -> "SHA256withECDSA";
		case "ED25519", "EDDSA" -> "Ed25519";
		case "ED448" -> "Ed448";
		default -> "SHA256with" + keyAlgorithm;
		};
	}
}
