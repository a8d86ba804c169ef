/*
 * Fills a ProxyMessageResult for a FETCH from a jakarta.mail MimeMessage, turning it into the
 * Content and Header values of the James mailbox model. loadMessageResult goes through the fetch
 * group's part descriptors. For each one, part() resolves the section numbers to a Part, or null.
 * loadPart then stores only the profiles that were asked for. It reads bytes through full(), which
 * serializes a part with writeTo, and through body(), which cuts that output after the header
 * block. It reads header lines through headers(). BytesContent wraps each byte array so a fresh
 * stream can be opened from the first byte every time.
 */
package net.brilara.uptrust.proxy.imap.encode.fetch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;

import org.apache.james.mailbox.model.Content;
import org.apache.james.mailbox.model.FetchGroup;
import org.apache.james.mailbox.model.Header;
import org.apache.james.mailbox.model.MimePath;
import org.apache.james.mailbox.model.PartContentDescriptor;
import org.apache.james.mime4j.MimeException;

/**
 * Loads the content of a {@link ProxyMessageResult} from its MimeMessage: the whole message, its
 * body, and per MIME path (RFC 3501 section numbers) a part's content, body, headers and MIME
 * headers. A part that does not exist gets empty content.
 */
public class ResultUtils {

    private ResultUtils() {
    }

    /**
     * Turns the MessagingException from reading header lines into an IOException, so callers
     * handle one checked type.
     */
    public static List<Header> createHeaders(MimeMessage msg) throws IOException {
        try {
            return headers(msg);
        } catch (MessagingException e) {
            throw new IOException("Could not read headers.", e);
        }
    }

    /**
     * The bytes are taken from writeTo at this moment, headers included, so later changes to msg
     * do not reach the stored content.
     */
    public static void loadFullContent(MimeMessage msg, ProxyMessageResult result) throws IOException, MimeException {
        result.setFullContent(new BytesContent(full(msg)));
    }

    /**
     * Body of the top-level message only: everything after the first empty line of its serialized
     * form.
     */
    public static void loadBodyContent(MimeMessage msg, ProxyMessageResult result) throws IOException, MimeException {
        result.setBodyContent(new BytesContent(body(msg)));
    }

    /**
     * Only part descriptors are handled here; the whole message and its body go through
     * loadFullContent and loadBodyContent. A failing descriptor ends the loop, so paths handled
     * before it stay set on result.
     */
    public static void loadMessageResult(MimeMessage msg, FetchGroup fetchGroup, ProxyMessageResult result)
            throws IOException, MimeException {
        try {
            for (PartContentDescriptor descriptor : fetchGroup.getPartContentDescriptors()) {
                loadPart(msg, descriptor.path(), descriptor.profiles(), result);
            }
        } catch (MessagingException e) {
            throw new IOException("Could not read message part.", e);
        }
    }

    private static void loadPart(MimeMessage msg, MimePath path, EnumSet<FetchGroup.Profile> profiles,
            ProxyMessageResult result) throws IOException, MessagingException {
        // Null when a number is out of range for its multipart, or is anything but 1 on a single
        // part. Every profile then stores empty content or an empty header list instead of
        // failing.
        final Part part = part(msg, path.getPositions());
        // HEADER and TEXT of a part address the message it encapsulates (message/rfc822).
        final Part message = part != null && part != msg && part.isMimeType("message/rfc822")
                ? (Part) part.getContent() : part;
        // FULL_CONTENT is the part as written, its own MIME headers included, not the message it
        // may encapsulate.
        if (profiles.contains(FetchGroup.Profile.FULL_CONTENT)) {
            result.setFullContent(path, new BytesContent(part == null ? new byte[0] : full(part)));
        }
        if (profiles.contains(FetchGroup.Profile.BODY_CONTENT)) {
            result.setBodyContent(path, new BytesContent(message == null ? new byte[0] : body(message)));
        }
        // MIME_CONTENT is the body of the part itself. For a message/rfc822 part that is the whole
        // encapsulated message, headers and all, while BODY_CONTENT is only that message's body.
        if (profiles.contains(FetchGroup.Profile.MIME_CONTENT)) {
            result.setMimeBodyContent(path, new BytesContent(part == null ? new byte[0] : body(part)));
        }
        if (profiles.contains(FetchGroup.Profile.HEADERS)) {
            result.setHeaders(path, (message == null ? Collections.<Header>emptyList() : headers(message)).iterator());
        }
        // MIME_HEADERS are the part's own header lines; for an empty path that is the top
        // message's header.
        if (profiles.contains(FetchGroup.Profile.MIME_HEADERS)) {
            result.setMimeHeaders(path, (part == null ? Collections.<Header>emptyList() : headers(part)).iterator());
        }
    }

    /**
     * The part at the section numbers, or null. A message/rfc822 part's numbers go on into the
     * message it encapsulates; a part that is not multipart has only part 1, itself.
     */
    private static Part part(MimeMessage msg, int[] positions) throws IOException, MessagingException {
        // Starts at the message, so an empty positions array yields the message itself.
        Part part = msg;
        for (int position : positions) {
            // Unwrapping happens before each step, so in section 2.1, where part 2 is
            // message/rfc822, the 1 indexes into the encapsulated message; msg itself is never
            // unwrapped.
            if (part != msg && part.isMimeType("message/rfc822")) {
                part = (Part) part.getContent();
            }
            if (part.isMimeType("multipart/*")) {
                final Multipart multipart = (Multipart) part.getContent();
                // Section numbers are checked against the count before getBodyPart is called: with
                // two parts, 0 or 3 gives null.
                if (position < 1 || position > multipart.getCount()) {
                    return null;
                }
                // Sections count from 1 and getBodyPart from 0, so section 2 reads index 1.
                part = multipart.getBodyPart(position - 1);
            } else if (position != 1) {
                // A single part answers section 1 with itself, so 1.1 on a text/plain message
                // stays that message.
                return null;
            }
        }
        return part;
    }

    /**
     * Callers see only IOException; a MessagingException from writeTo is wrapped.
     */
    private static byte[] full(Part part) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            part.writeTo(out);
            return out.toByteArray();
        } catch (MessagingException e) {
            throw new IOException("Could not write message.", e);
        }
    }

    /**
     * The body as the part now writes it, transfer encoding kept: what follows its headers' empty line.
     */
    private static byte[] body(Part part) throws IOException {
        final byte[] full = full(part);
        // ISO-8859-1 maps each byte to exactly one char, so string indices are byte offsets into
        // full.
        final String text = new String(full, StandardCharsets.ISO_8859_1);
        // A part written with no headers starts with the empty line, so 2 bytes are skipped.
        // Otherwise the body starts 4 bytes after the first CRLF CRLF: for "A: b\r\n\r\nxy" that
        // pair is found at 4, the body starts at 8 and is "xy".
        return Arrays.copyOfRange(full, text.startsWith("\r\n") ? 2 : text.indexOf("\r\n\r\n") + 4, full.length);
    }

    private static List<Header> headers(Part part) throws MessagingException {
        final List<Header> headers = new ArrayList<>();
        for (String line : Collections.list(((MimePart) part).getAllHeaderLines())) {
            // Splits at the first colon, so a colon inside the value stays in the value.
            final int colon = line.indexOf(':');
            String value = line.substring(colon + 1);
            // Only one leading space is dropped: "Subject:  x" keeps the value " x".
            if (value.startsWith(" ")) {
                value = value.substring(1);
            }
            headers.add(new Header(line.substring(0, colon), value));
        }
        return headers;
    }

    /**
     * Content over a fixed byte array. Each getInputStream starts at the first byte, and size is
     * the array length, so a missing part reports 0.
     */
    private static final class BytesContent implements Content {
        private final byte[] bytes;

        private BytesContent(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(bytes);
        }

        @Override
        public long size() {
            return bytes.length;
        }
    }
}
