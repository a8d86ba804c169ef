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
import net.brilara.cryptography.mail.visitor.specific.MimeSupport;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;
import net.brilara.thirdparty.org.bouncycastle.bcpg.HashAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;

public class PgpMailSigner implements IMailSigner<PgpSignKey, PgpMailSigner.Result> {

	/** The outcome of one signing. */
	public static final class Result implements ISigningResult {
		private final ECryptographyType cryptography;
		private final Exception exception;

		Result(final ECryptographyType cryptography, final Exception exception) {
			this.cryptography = cryptography;
			this.exception = exception;
		}

		@Override
		public ECryptographyType getCryptography() {
			return cryptography;
		}

		@Override
		public Exception getException() {
			return exception;
		}

		@Override
		public String toString() {
			return cryptography + (exception == null ? "" : ", " + exception);
		}
	}

	private final Session session;
	private ProductInformation productInfo;

	public PgpMailSigner(final Session session) {
		this.session = session;
	}

	public void setProductInfo(final ProductInformation productInfo) {
		this.productInfo = productInfo;
	}

	@Override
	public Result sign(final MimeMessage msg, final PgpSignKey key) {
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
			return new Result(ECryptographyType.PGP, null);
		} catch (final Exception e) {
			return new Result(ECryptographyType.PGP, e);
		}
	}
}
