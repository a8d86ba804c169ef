// Stand-in for the mail-crypto library: tells which cryptography (S/MIME, PGP or none) a message uses, walking its MIME tree.
package net.brilara.cryptography.mail.visitor.specific;

import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.regex.Pattern;

import net.brilara.cryptography.enums.ECryptographyType;

public class DetectCryptographyVisitor {
	private static final String[] SMIME_SIGNATURES = { "application/pkcs7-signature",
			"application/x-pkcs7-signature" };

	private boolean checkInline;
	private Pattern binaryRegex;
	private ECryptographyType result = ECryptographyType.NONE;

	/** Also count armored OpenPGP text and, with a regex, binary attachments as PGP. */
	public void setCheckInline(final boolean checkInline) {
		this.checkInline = checkInline;
	}

	/** The file names of encrypted binary attachments (inline checking only); null for none. */
	public void setBinaryRegex(final String binaryRegex) {
		this.binaryRegex = binaryRegex == null ? null : Pattern.compile(binaryRegex);
	}

	/** The first cryptography found, depth first; NONE if none. */
	public void visit(final MimeMessage msg) throws MessagingException, IOException {
		result = ECryptographyType.NONE;
		MimeSupport.walk(msg, part -> {
			if (result == ECryptographyType.NONE) {
				result = detect(part);
			}
			return result != ECryptographyType.NONE;
		});
	}

	public ECryptographyType getResult() {
		return result;
	}

	private ECryptographyType detect(final Part part) throws MessagingException, IOException {
		if (part.isMimeType("application/pkcs7-mime") || part.isMimeType("application/x-pkcs7-mime")
				|| MimeSupport.is(part, "multipart/signed", SMIME_SIGNATURES)) {
			return ECryptographyType.SMIME;
		}
		if (MimeSupport.is(part, "multipart/encrypted", MimeSupport.PGP_ENCRYPTED)
				|| MimeSupport.is(part, "multipart/signed", MimeSupport.PGP_SIGNATURE)) {
			return ECryptographyType.PGP;
		}
		if (!checkInline || part.isMimeType("multipart/*")) {
			return ECryptographyType.NONE;
		}
		final String text = MimeSupport.text(part);
		final boolean pgp = text != null
				? text.contains(MimeSupport.BEGIN_MESSAGE) || text.contains(MimeSupport.BEGIN_SIGNED)
				: binaryRegex != null && part.getFileName() != null && binaryRegex.matcher(part.getFileName()).matches();
		return pgp ? ECryptographyType.PGP : ECryptographyType.NONE;
	}
}
