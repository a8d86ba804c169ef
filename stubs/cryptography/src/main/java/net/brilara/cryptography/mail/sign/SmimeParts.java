// Stand-in for the mail-crypto library: MIME plumbing shared by the S/MIME mail classes (in-place content
// replacement, signed-data lookup). Not called by the project itself.
package net.brilara.cryptography.mail.sign;

import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import net.brilara.cryptography.mail.visitor.specific.MimeSupport;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1SequenceParser;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1StreamParser;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.ContentInfoParser;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSException;
import net.brilara.thirdparty.org.bouncycastle.cms.SignerInformation;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEException;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESigned;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

public final class SmimeParts {
	private SmimeParts() {
	}

	/**
	 * Replaces the content of the message (Content-* headers and body) with the given part and saves the
	 * message; the other headers, the Message-ID among them, stay.
	 */
	public static void replaceContent(final MimeMessage msg, final MimeBodyPart part)
			throws IOException, MessagingException {
		// written out once, so that the new content no longer depends on the message or on lazy generators
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		part.writeTo(out);
		final MimeBodyPart content = new MimeBodyPart(new ByteArrayInputStream(out.toByteArray()));

		final String messageId = msg.getHeader("Message-ID", null);
		MimeSupport.replaceContent(msg, content);
		msg.saveChanges();
		if (messageId != null) {
			msg.setHeader("Message-ID", messageId);
		}
	}

	/** A body part holding the multipart, with its Content-Type. */
	public static MimeBodyPart toBodyPart(final MimeMultipart multipart) throws IOException, MessagingException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		multipart.writeTo(out);
		final InternetHeaders headers = new InternetHeaders();
		headers.setHeader("Content-Type", multipart.getContentType());
		return new MimeBodyPart(headers, out.toByteArray());
	}

	/**
	 * The S/MIME signature of the part: multipart/signed with a pkcs7-signature protocol, or
	 * application/(x-)pkcs7-mime signed-data; null for anything else.
	 */
	public static SMIMESigned getSigned(final Part part) throws IOException, MessagingException {
		try {
			if (isDetachedSigned(part)) {
				return new SMIMESigned((MimeMultipart) part.getContent());
			}
			if (isPkcs7Mime(part, "signed-data", CMSObjectIdentifiers.signedData)) {
				return new SMIMESigned(part);
			}
		} catch (final CMSException | SMIMEException e) {
			throw new MessagingException("Could not read S/MIME signature: " + e.getMessage(), e);
		}
		return null;
	}

	public static boolean isDetachedSigned(final Part part) throws MessagingException {
		if (!part.isMimeType("multipart/signed")) {
			return false;
		}
		final String protocol = new ContentType(part.getContentType()).getParameter("protocol");
		return "application/pkcs7-signature".equalsIgnoreCase(protocol)
				|| "application/x-pkcs7-signature".equalsIgnoreCase(protocol);
	}

	/**
	 * application/(x-)pkcs7-mime whose smime-type parameter is the given one; without that parameter, whose CMS
	 * content type is the given one.
	 */
	public static boolean isPkcs7Mime(final Part part, final String smimeType, final ASN1ObjectIdentifier cmsType)
			throws MessagingException {
		if (!part.isMimeType("application/pkcs7-mime") && !part.isMimeType("application/x-pkcs7-mime")) {
			return false;
		}
		final String type = new ContentType(part.getContentType()).getParameter("smime-type");
		if (type != null) {
			return smimeType.equalsIgnoreCase(type);
		}
		try (InputStream in = part.getInputStream()) {
			return cmsType.equals(
					new ContentInfoParser((ASN1SequenceParser) new ASN1StreamParser(in).readObject()).getContentType());
		} catch (final IOException | RuntimeException e) {
			return false;
		}
	}

	/** The certificate of the signer from the signed data's certificates, or null. */
	@SuppressWarnings("unchecked")
	public static X509Certificate getSignerCertificate(final SMIMESigned signed, final SignerInformation signer)
			throws CertificateException {
		final Store<X509CertificateHolder> certificates = signed.getCertificates();
		final Collection<X509CertificateHolder> matches = certificates.getMatches(signer.getSID());
		if (matches.isEmpty()) {
			return null;
		}
		return new JcaX509CertificateConverter().setProvider(SecurityUtil.getProvider())
				.getCertificate(matches.iterator().next());
	}
}
