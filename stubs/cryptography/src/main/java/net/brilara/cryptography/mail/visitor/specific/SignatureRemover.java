// Stand-in for the mail-crypto library: removes signatures from a message in place (multipart/signed, S/MIME signed-data, inline cleartext signatures).
package net.brilara.cryptography.mail.visitor.specific;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.regex.Matcher;

import net.brilara.thirdparty.org.bouncycastle.cms.CMSException;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEException;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESigned;

public class SignatureRemover {

	/**
	 * multipart/signed becomes its first part, S/MIME signed-data its encapsulated content and a
	 * cleartext-signed block its text.
	 */
	public void visit(final MimeMessage msg) throws MessagingException, IOException {
		final boolean[] changed = new boolean[1];
		MimeSupport.walk(msg, part -> {
			if (part.isMimeType("multipart/signed")) {
				while (part.isMimeType("multipart/signed")) {
					MimeSupport.replaceContent(part, ((Multipart) part.getContent()).getBodyPart(0));
				}
				// not handled: the parts below the new content are visited in turn
				changed[0] = true;
				return false;
			}
			if ((part.isMimeType("application/pkcs7-mime") || part.isMimeType("application/x-pkcs7-mime"))
					&& !"enveloped-data".equalsIgnoreCase(MimeSupport.parameter(part, "smime-type"))) {
				try {
					MimeSupport.replaceContent(part, new SMIMESigned(part).getContent());
				} catch (final CMSException e) {
					// not signed-data
					return true;
				} catch (final SMIMEException e) {
					throw new MessagingException(e.getMessage(), e);
				}
				changed[0] = true;
				return false;
			}
			final String text = MimeSupport.text(part);
			if (text == null || !text.contains(MimeSupport.BEGIN_SIGNED)) {
				return false;
			}
			final Matcher blocks = MimeSupport.signedBlocks(text);
			final StringBuilder plain = new StringBuilder();
			while (blocks.find()) {
				blocks.appendReplacement(plain, Matcher.quoteReplacement(MimeSupport.unescape(blocks.group(2))));
			}
			blocks.appendTail(plain);
			MimeSupport.setText(part, plain.toString());
			changed[0] = true;
			return true;
		});
		if (changed[0]) {
			msg.saveChanges();
		}
	}
}
