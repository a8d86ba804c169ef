/*
 * Parses a raw message stream with mime4j's MimeTokenStream into a tree of descriptors. build sets
 * up a permissive, non-recursing parser, and createDescriptor collects header fields until a body
 * or multipart starts. Simple parts are read in full to count octets and lines. Multiparts recurse
 * once per body part, and message/rfc822 bodies are decoded and passed back into build as a new
 * stream. Each node keeps mime4j's MaximalBodyDescriptor for the Content-* values, along with its
 * headers, counts, child parts and embedded message.
 */
package net.brilara.uptrust.proxy.imap.encode.fetch;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.james.mailbox.model.Header;
import org.apache.james.mailbox.model.MimeDescriptor;
import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.codec.DecodeMonitor;
import org.apache.james.mime4j.field.LenientFieldParser;
import org.apache.james.mime4j.message.DefaultBodyDescriptorBuilder;
import org.apache.james.mime4j.message.MaximalBodyDescriptor;
import org.apache.james.mime4j.stream.EntityState;
import org.apache.james.mime4j.stream.MimeConfig;
import org.apache.james.mime4j.stream.MimeTokenStream;
import org.apache.james.mime4j.stream.RecursionMode;

/**
 * The MIME structure of a message, parsed with mime4j, as BODY and BODYSTRUCTURE report it.
 */
public final class MimeDescriptorImpl implements MimeDescriptor {

    public static MimeDescriptor build(InputStream stream) throws IOException, MimeException {
        // PERMISSIVE: no line length limit.
        final MimeTokenStream parser = new MimeTokenStream(MimeConfig.PERMISSIVE,
                new DefaultBodyDescriptorBuilder(null, new LenientFieldParser(), DecodeMonitor.SILENT));
        // With no recursion, an embedded message comes through as a plain body, which simplePart
        // then parses with its own call to build.
        parser.setRecursionMode(RecursionMode.M_NO_RECURSE);
        parser.parse(stream);
        return createDescriptor(parser);
    }

    private static MimeDescriptorImpl createDescriptor(MimeTokenStream parser) throws IOException, MimeException {
        final List<Header> headers = new ArrayList<>();
        // Tokens are consumed until this entity's body or multipart begins, and each field body is
        // trimmed.
        EntityState next = parser.next();
        while (next != EntityState.T_BODY && next != EntityState.T_END_OF_STREAM
                && next != EntityState.T_START_MULTIPART) {
            if (next == EntityState.T_FIELD) {
                headers.add(new Header(parser.getField().getName(), parser.getField().getBody().trim()));
            }
            next = parser.next();
        }
        // The cast relies on DefaultBodyDescriptorBuilder producing a MaximalBodyDescriptor.
        final MaximalBodyDescriptor descriptor = (MaximalBodyDescriptor) parser.getBodyDescriptor();
        switch (next) {
            case T_BODY:
                return simplePart(parser, descriptor, headers);
            case T_START_MULTIPART:
                // A multipart itself reports 0 octets and 0 lines; its children are added below.
                final MimeDescriptorImpl multipart = new MimeDescriptorImpl(descriptor, headers, 0, 0, null);
                // Each body part start recurses, and the recursive call consumes that part's
                // headers and body; preamble, epilogue and part-end tokens are skipped.
                for (next = parser.next(); next != EntityState.T_END_MULTIPART
                        && next != EntityState.T_END_OF_STREAM; next = parser.next()) {
                    if (next == EntityState.T_START_BODYPART) {
                        multipart.parts.add(createDescriptor(parser));
                    }
                }
                return multipart;
            case T_END_OF_STREAM:
                // The stream ended before any body was found.
                throw new MimeException("Premature end of stream");
            default:
                throw new MimeException("Unexpected parse state");
        }
    }

    /**
     * An embedded message is parsed in turn; text parts count lines, other parts only octets
     * (lines -1).
     */
    private static MimeDescriptorImpl simplePart(MimeTokenStream parser, MaximalBodyDescriptor descriptor,
            List<Header> headers) throws IOException, MimeException {
        // The media type and subtype are compared case-insensitively.
        final boolean embedded = "message".equalsIgnoreCase(descriptor.getMediaType())
                && "rfc822".equalsIgnoreCase(descriptor.getSubType());
        // Only embedded messages are transfer-decoded, so they can be reparsed; other parts keep
        // their encoded bytes, so their octet count is the encoded size.
        final byte[] body = (embedded ? parser.getDecodedInputStream() : parser.getInputStream()).readAllBytes();
        long lines = 0;
        for (byte b : body) {
            // Lines are counted by CR bytes, so "a\r\nb\r\n" gives 2; a last line without CRLF
            // isn't counted, and bare LF endings give 0.
            if (b == '\r') {
                lines++;
            }
        }
        if (embedded) {
            // An embedded message reports its line count and carries its parsed body as
            // embeddedMessage.
            return new MimeDescriptorImpl(descriptor, headers, body.length, lines,
                    build(new ByteArrayInputStream(body)));
        }
        return new MimeDescriptorImpl(descriptor, headers, body.length,
                "text".equalsIgnoreCase(descriptor.getMediaType()) ? lines : -1, null);
    }

    private final MaximalBodyDescriptor descriptor;
    private final List<Header> headers;
    private final long bodyOctets;
    private final long lines;
    private final MimeDescriptor embeddedMessage;
    private final Map<String, String> contentTypeParameters;
    private final List<MimeDescriptor> parts = new ArrayList<>();

    private MimeDescriptorImpl(MaximalBodyDescriptor descriptor, List<Header> headers, long bodyOctets, long lines,
            MimeDescriptor embeddedMessage) {
        this.descriptor = descriptor;
        this.headers = headers;
        this.bodyOctets = bodyOctets;
        this.lines = lines;
        this.embeddedMessage = embeddedMessage;
        // The parameters are copied into a TreeMap so they come out sorted by name; charset and
        // boundary are then set from their own getters, overwriting any entry of the same name.
        this.contentTypeParameters = new TreeMap<>(descriptor.getContentTypeParameters());
        if (descriptor.getCharset() != null) {
            contentTypeParameters.put("charset", descriptor.getCharset());
        }
        if (descriptor.getBoundary() != null) {
            contentTypeParameters.put("boundary", descriptor.getBoundary());
        }
    }

    @Override
    public String getMimeType() {
        return descriptor.getMediaType();
    }

    @Override
    public String getMimeSubType() {
        return descriptor.getSubType();
    }

    @Override
    public String getContentID() {
        return descriptor.getContentId();
    }

    @Override
    public String getContentDescription() {
        return descriptor.getContentDescription();
    }

    @Override
    public String getContentLocation() {
        return descriptor.getContentLocation();
    }

    @Override
    public String getContentMD5() {
        return descriptor.getContentMD5Raw();
    }

    @Override
    public String getTransferContentEncoding() {
        return descriptor.getTransferEncoding();
    }

    @Override
    public List<String> getLanguages() {
        return descriptor.getContentLanguage();
    }

    @Override
    public String getDisposition() {
        return descriptor.getContentDispositionType();
    }

    @Override
    public Map<String, String> getDispositionParams() {
        return descriptor.getContentDispositionParameters();
    }

    @Override
    public long getLines() {
        return lines;
    }

    @Override
    public long getBodyOctets() {
        return bodyOctets;
    }

    @Override
    public Iterator<MimeDescriptor> parts() {
        return parts.iterator();
    }

    @Override
    public MimeDescriptor embeddedMessage() {
        return embeddedMessage;
    }

    @Override
    public Map<String, String> contentTypeParameters() {
        return contentTypeParameters;
    }

    @Override
    public Iterator<Header> headers() {
        return headers.iterator();
    }

    @Override
    public InputStream getInputStream() {
        // Headers are written back as name, ": ", value and CRLF, then one blank line; characters
        // outside US-ASCII become '?'.
        final StringBuilder text = new StringBuilder();
        for (Header header : headers) {
            text.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
        }
        return new ByteArrayInputStream(text.append("\r\n").toString().getBytes(US_ASCII));
    }

    @Override
    public long size() {
        // The count starts at 2 for the closing CRLF, and each header adds its own size plus 2 for
        // its line end.
        long size = 2;
        for (Header header : headers) {
            size += header.size() + 2;
        }
        return size;
    }
}
