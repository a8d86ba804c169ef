// Stand-in for the mail-crypto library: Jakarta Mail helpers (ids, addresses, headers, copying messages).
package net.brilara.cryptography.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import jakarta.activation.DataHandler;
import jakarta.mail.Address;
import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimePartDataSource;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;

import net.brilara.cryptography.IdPreservingMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MessageUtil {
	private static final Logger LOG = LoggerFactory.getLogger(MessageUtil.class);
	private static final List<String> CONTENT_HEADERS = List.of("Content-Type", "Content-Transfer-Encoding",
			"Content-Disposition", "Content-ID", "Content-Language", "Content-MD5");

	private MessageUtil() {
	}

	/**
	 * The Message-ID; without one (or on error) a value made from the message's headers and wrapped in '!'.
	 */
	public static String getMessageId(final MimeMessage msg) {
		if (msg == null) {
			return "!null!";
		}
		try {
			final String id = msg.getMessageID();
			if (id != null && !id.isBlank()) {
				return id.trim();
			}
		} catch (final MessagingException e) {
			// a synthetic id follows
		}
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (final String header : List.of("From", "To", "Date", "Subject")) {
				final String[] values = msg.getHeader(header);
				digest.update(String.valueOf(values == null ? null : String.join("\n", values))
						.getBytes(StandardCharsets.UTF_8));
			}
			return "!" + HexFormat.of().formatHex(digest.digest(), 0, 8) + "!";
		} catch (final Exception e) {
			return "!" + Integer.toHexString(System.identityHashCode(msg)) + "!";
		}
	}

	/** The bare address (lower case) of an internet address, else its text; null for null. */
	public static String getEmail(final Address address) {
		if (address == null) {
			return null;
		}
		if (address instanceof final InternetAddress internet && internet.getAddress() != null) {
			return internet.getAddress().trim().toLowerCase(Locale.ROOT);
		}
		return address.toString();
	}

	/** The bare address (lower case) of "a@b" or "Name &lt;a@b&gt;"; null for null. */
	public static String toEmail(final String address) {
		if (address == null) {
			return null;
		}
		final String trimmed = address.trim();
		if (trimmed.indexOf('<') >= 0) {
			try {
				return new InternetAddress(trimmed, false).getAddress().trim().toLowerCase(Locale.ROOT);
			} catch (final AddressException e) {
				// used as given
			}
		}
		return trimmed.toLowerCase(Locale.ROOT);
	}

	/** The first From address; empty if there is none or it cannot be parsed. */
	public static Optional<Address> getFrom(final MimeMessage msg) {
		try {
			final Address[] from = msg.getFrom();
			return from == null || from.length == 0 ? Optional.empty() : Optional.ofNullable(from[0]);
		} catch (final MessagingException | RuntimeException e) {
			return Optional.empty();
		}
	}

	/** The bare address of the first From address. */
	public static Optional<String> getFromEmail(final MimeMessage msg) {
		return getFrom(msg).map(MessageUtil::getEmail);
	}

	/** All values of the header; an empty array if absent. */
	public static String[] getHeaders(final Part part, final String name) throws MessagingException {
		final String[] values = part.getHeader(name);
		return values == null ? new String[0] : values;
	}

	/**
	 * Replaces the header. With arguments the pattern is formatted with {@link MessageFormat}; without, it is
	 * used as it is. Non-ASCII text is encoded and long values are folded.
	 */
	public static void setHeader(final Part part, final String name, final String pattern, final Object... args)
			throws MessagingException {
		final String value = args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
		part.setHeader(name, encodeAndFold(name, value));
	}

	/** Adds another occurrence of the header. */
	public static void addHeader(final Part part, final String name, final String value) throws MessagingException {
		part.addHeader(name, encodeAndFold(name, value));
	}

	private static String encodeAndFold(final String name, final String value) throws MessagingException {
		if (value == null) {
			return null;
		}
		try {
			return MimeUtility.fold(name.length() + 2, MimeUtility.encodeText(value, "UTF-8", null));
		} catch (final UnsupportedEncodingException e) {
			throw new MessagingException("Cannot encode header " + name, e);
		}
	}

	/**
	 * Moves the content and the content headers (type, transfer encoding, disposition, id, language, MD5) of
	 * from to to; from keeps its other headers.
	 */
	public static void movePart(final Part from, final Part to) throws MessagingException, IOException {
		to.setDataHandler(detachedContent(from));
		for (final String header : CONTENT_HEADERS) {
			final String[] values = from.getHeader(header);
			if (values != null && values.length > 0) {
				to.setHeader(header, values[0]);
				from.removeHeader(header);
			}
		}
	}

	/**
	 * The part's content as a DataHandler that no longer depends on the part's headers (parsed content is
	 * decoded into memory).
	 */
	private static DataHandler detachedContent(final Part part) throws MessagingException, IOException {
		final DataHandler handler = part.getDataHandler();
		if (!(handler.getDataSource() instanceof MimePartDataSource)) {
			return handler;
		}
		try (InputStream in = part.getInputStream()) {
			return new DataHandler(new ByteArrayDataSource(in.readAllBytes(), part.getContentType()));
		}
	}

	/** An independent copy (serialised and parsed again) that keeps the Message-ID. */
	public static MimeMessage copyMsg(final MimeMessage msg) throws MessagingException {
		return new IdPreservingMessage(msg);
	}

	/**
	 * Makes dst equal to src: all headers are replaced and the content is copied; dst stays the same object.
	 */
	public static void overwriteMsg(final MimeMessage src, final MimeMessage dst) throws MessagingException, IOException {
		final MimeMessage copy = new IdPreservingMessage(src);
		dst.setDataHandler(detachedContent(copy));
		// writeTo of a message parsed from a stream writes its raw content until changes are saved
		dst.saveChanges();
		for (final Header header : Collections.list(dst.getAllHeaders())) {
			dst.removeHeader(header.getName());
		}
		for (final String line : Collections.list(copy.getAllHeaderLines())) {
			dst.addHeaderLine(line);
		}
	}

	/** Logs the prefix and the raw message at TRACE (on log, or on this class's logger if null); never throws. */
	public static void trace(final Part part, final String prefix, final Logger log) {
		final Logger logger = log != null ? log : LOG;
		if (!logger.isTraceEnabled()) {
			return;
		}
		try {
			logger.trace("{}{}", prefix == null ? "" : prefix, new String(raw(part), StandardCharsets.UTF_8));
		} catch (final Exception e) {
			logger.trace("{}<message not readable: {}>", prefix == null ? "" : prefix, e.toString());
		}
	}

	/** The raw form of a parsed part without saving changes into it; else its written form. */
	private static byte[] raw(final Part part) throws MessagingException, IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (part instanceof final MimePart mime) {
			try (InputStream in = mime instanceof final MimeMessage m ? m.getRawInputStream()
					: ((jakarta.mail.internet.MimeBodyPart) mime).getRawInputStream()) {
				for (final String line : Collections.list(mime.getAllHeaderLines())) {
					out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
				}
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				in.transferTo(out);
				return out.toByteArray();
			} catch (final MessagingException | ClassCastException e) {
				out.reset();
			}
		}
		part.writeTo(out);
		return out.toByteArray();
	}

	/** The written form of the message. */
	public static byte[] asBytes(final Message msg) throws MessagingException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			msg.writeTo(out);
		} catch (final IOException e) {
			throw new MessagingException("Cannot write message", e);
		}
		return out.toByteArray();
	}
}
