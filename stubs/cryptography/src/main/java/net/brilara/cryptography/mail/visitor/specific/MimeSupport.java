// Stand-in for the mail-crypto library: MIME and OpenPGP-armor helpers shared by the mail classes (walking parts, moving content, canonical bytes, cleartext signatures).
package net.brilara.cryptography.mail.visitor.specific;

import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.ParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brilara.cryptography.version.ProductInformation;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;

public final class MimeSupport {
	public static final String PGP_ENCRYPTED = "application/pgp-encrypted";
	public static final String PGP_SIGNATURE = "application/pgp-signature";
	public static final String PGP_KEYS = "application/pgp-keys";
	public static final String BEGIN_MESSAGE = "-----BEGIN PGP MESSAGE-----";
	public static final String BEGIN_SIGNED = "-----BEGIN PGP SIGNED MESSAGE-----";

	private static final Pattern ENCRYPTED_BLOCK = Pattern
			.compile("-----BEGIN PGP MESSAGE-----.*?-----END PGP MESSAGE-----", Pattern.DOTALL);
	private static final Pattern SIGNED_BLOCK = Pattern.compile(
			"-----BEGIN PGP SIGNED MESSAGE-----\\r?\\n((?:[^\\r\\n]+\\r?\\n)*)\\r?\\n(.*?)\\r?\\n(-----BEGIN PGP SIGNATURE-----.*?-----END PGP SIGNATURE-----)",
			Pattern.DOTALL);

	private MimeSupport() {
	}

	/** Visits one part; true means handled: its children are not visited. */
	@FunctionalInterface
	public interface PartVisitor {
		boolean visit(Part part) throws MessagingException, IOException;
	}

	/**
	 * Visits the part and, depth first, the parts below the ones not handled. True if any visit
	 * returned true.
	 */
	public static boolean walk(final Part part, final PartVisitor visitor) throws MessagingException, IOException {
		if (visitor.visit(part)) {
			return true;
		}
		boolean handled = false;
		if (part.isMimeType("multipart/*") && part.getContent() instanceof final Multipart mp) {
			for (int i = 0; i < mp.getCount(); i++) {
				handled |= walk(mp.getBodyPart(i), visitor);
			}
		}
		return handled;
	}

	/** The Content-Type parameter, or null. */
	public static String parameter(final Part part, final String name) throws MessagingException {
		final String type = part.getContentType();
		try {
			return type == null ? null : new ContentType(type).getParameter(name);
		} catch (final ParseException e) {
			return null;
		}
	}

	/** True if the part is of the MIME type and, when protocols are given, has one of them as protocol. */
	public static boolean is(final Part part, final String mimeType, final String... protocols)
			throws MessagingException {
		if (!part.isMimeType(mimeType)) {
			return false;
		}
		final String protocol = parameter(part, "protocol");
		for (final String p : protocols) {
			if (p.equalsIgnoreCase(protocol)) {
				return true;
			}
		}
		return protocols.length == 0;
	}

	/** The text of a text/plain part, or null for other parts. */
	public static String text(final Part part) throws MessagingException, IOException {
		return part.isMimeType("text/plain") && part.getContent() instanceof final String text ? text : null;
	}

	public static Charset charset(final Part part) throws MessagingException {
		try {
			final String name = parameter(part, "charset");
			return name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
		} catch (final IllegalArgumentException e) {
			return StandardCharsets.UTF_8;
		}
	}

	/** Replaces the text of a text/plain part, keeping its other content headers. */
	public static void setText(final Part part, final String text) throws MessagingException {
		if (part instanceof final MimePart mimePart) {
			mimePart.setText(text, StandardCharsets.UTF_8.name());
		} else {
			part.setText(text);
		}
	}

	/**
	 * The content of the part (a message or a body part) as a body part of its own: its content
	 * headers and its content as they are written.
	 */
	public static MimeBodyPart contentPart(final Part part) throws MessagingException, IOException {
		final MimeBodyPart body = detachedContent(part);
		if (body.getHeader("Content-Type") == null) {
			body.setHeader("Content-Type", "text/plain; charset=us-ascii");
		}
		return body;
	}

	/** The part as written, detached from it, with only its content headers (none added). */
	public static MimeBodyPart detachedContent(final Part part) throws MessagingException, IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		part.writeTo(out);
		final MimeBodyPart body = new MimeBodyPart(new ByteArrayInputStream(out.toByteArray()));
		final List<String> names = new ArrayList<>();
		for (final Header header : Collections.list(body.getAllHeaders())) {
			if (!isContentHeader(header.getName())) {
				names.add(header.getName());
			}
		}
		for (final String name : names) {
			body.removeHeader(name);
		}
		return body;
	}

	/**
	 * Gives the target (a message or a body part) the content and the content headers of the
	 * source; its other headers stay.
	 */
	public static void replaceContent(final Part target, final Part source) throws MessagingException {
		removeContentHeaders(target);
		target.setDataHandler(source.getDataHandler());
		for (final Header header : Collections.list(source.getAllHeaders())) {
			if (isContentHeader(header.getName())) {
				target.addHeader(header.getName(), header.getValue());
			}
		}
	}

	/** Gives the target (a message or a body part) the multipart as its content, dropping its old content headers. */
	public static void replaceContent(final Part target, final Multipart multipart) throws MessagingException {
		removeContentHeaders(target);
		target.setContent(multipart);
	}

	private static void removeContentHeaders(final Part target) throws MessagingException {
		final List<String> names = new ArrayList<>();
		for (final Header header : Collections.list(target.getAllHeaders())) {
			if (isContentHeader(header.getName())) {
				names.add(header.getName());
			}
		}
		for (final String name : names) {
			target.removeHeader(name);
		}
	}

	private static boolean isContentHeader(final String name) {
		return name.regionMatches(true, 0, "Content-", 0, 8);
	}

	/** The part as written, with every line ending made CRLF (the form signatures are made over). */
	public static byte[] canonical(final Part part) throws MessagingException, IOException {
		final ByteArrayOutputStream raw = new ByteArrayOutputStream();
		part.writeTo(raw);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] bytes = raw.toByteArray();
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == '\r') {
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				if (i + 1 < bytes.length && bytes[i + 1] == '\n') {
					i++;
				}
			} else if (bytes[i] == '\n') {
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
			} else {
				out.write(bytes[i]);
			}
		}
		return out.toByteArray();
	}

	/** A multipart of the subtype whose Content-Type also carries protocol (and micalg if not null). */
	public static MimeMultipart multipart(final String subtype, final String protocol, final String micalg)
			throws MessagingException {
		return new MimeMultipart(subtype) {
			{
				final ContentType type = new ContentType(contentType);
				if (micalg != null) {
					type.setParameter("micalg", micalg);
				}
				type.setParameter("protocol", protocol);
				contentType = type.toString();
			}
		};
	}

	/** An armored output stream; the product information, if any, becomes its comment. */
	public static ArmoredOutputStream armor(final ByteArrayOutputStream out, final ProductInformation productInfo) {
		final ArmoredOutputStream.Builder builder = ArmoredOutputStream.builder().clearHeaders();
		if (productInfo != null) {
			builder.addComment(productInfo.toString());
		}
		return builder.build(out);
	}

	/** The armored OpenPGP messages in the text, as matchers over it. */
	public static Matcher encryptedBlocks(final String text) {
		return ENCRYPTED_BLOCK.matcher(text);
	}

	/**
	 * The cleartext-signed blocks in the text, as matchers over it: group 2 is the dash-escaped
	 * text, group 3 the armored signature.
	 */
	public static Matcher signedBlocks(final String text) {
		return SIGNED_BLOCK.matcher(text);
	}

	/** The text of a cleartext-signed block with its dash-escapes undone (RFC 4880, 7.1). */
	public static String unescape(final String escaped) {
		return escaped.replaceAll("(?m)^- ", "");
	}

	/**
	 * The bytes a cleartext signature is made over: the text with trailing white space removed from
	 * each line and CRLF line endings, without a final line ending.
	 */
	public static byte[] signedText(final String escaped, final Charset charset) {
		return String.join("\r\n", unescape(escaped).split("\\r?\\n", -1)).replaceAll("[ \\t]+(?=\\r\\n|$)", "")
				.getBytes(charset);
	}
}
