// Stand-in for the mail-crypto library: signs a message in place as PGP/MIME (RFC 3156 multipart/signed).
package net.brilara.cryptography.mail.sign;

import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.mail.AMailProcessor;
import net.brilara.cryptography.mail.MailResult;
import net.brilara.cryptography.mail.visitor.specific.MimeSupport;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;
import net.brilara.thirdparty.org.bouncycastle.bcpg.HashAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;

public class PgpMailSigner extends AMailProcessor implements IMailSigner<PgpSignKey, MailResult> {

	public PgpMailSigner(final Session session) {
		super(session);
	}

	@Override
	public MailResult sign(final MimeMessage msg, final PgpSignKey key) {
		try {
			final MimeBodyPart content = MimeSupport.contentPart(msg);

			final PGPSignatureGenerator generator = new PGPSignatureGenerator(
					new JcaPGPContentSignerBuilder(key.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256)
							.setProvider(SecurityUtil.getProvider()),
					key.getPublicKey());
			generator.init(PGPSignature.BINARY_DOCUMENT, key.getKey());
			generator.update(MimeSupport.canonical(content));
			final ByteArrayOutputStream armored = new ByteArrayOutputStream();
			try (ArmoredOutputStream armor = MimeSupport.armor(armored, productInfo)) {
				generator.generate().encode(armor);
			}

			final MimeBodyPart signature = new MimeBodyPart();
			signature.setDataHandler(new DataHandler(new ByteArrayDataSource(armored.toByteArray(), MimeSupport.PGP_SIGNATURE)));
			signature.setHeader("Content-Type", MimeSupport.PGP_SIGNATURE + "; name=\"signature.asc\"");
			signature.setHeader("Content-Description", "OpenPGP digital signature");
			signature.setHeader("Content-Disposition", "attachment; filename=\"signature.asc\"");
			signature.setHeader("Content-Transfer-Encoding", "7bit");
			final MimeMultipart multipart = MimeSupport.multipart("signed", MimeSupport.PGP_SIGNATURE, "pgp-sha256");
			multipart.addBodyPart(content);
			multipart.addBodyPart(signature);

			MimeSupport.replaceContent(msg, multipart);
			msg.saveChanges();
			return new MailResult(ECryptographyType.PGP, null);
		} catch (final Exception e) {
			return new MailResult(ECryptographyType.PGP, e);
		}
	}
}
