/*
 * Turns one MessageResult into James's FetchResponse as the FetchData asks. Each requested body
 * section becomes a BodyElement: raw content, a header subset, MIME headers or text, optionally
 * wrapped as a partial range. BODY and BODYSTRUCTURE wrap the message's MIME descriptor tree in
 * DescriptorStructure, and ENVELOPE comes from the shared EnvelopeBuilder. The simple items are
 * copied when requested and left null otherwise. A MailboxException from any of these steps is
 * rethrown as an IOException.
 */
package net.brilara.uptrust.proxy.imap.encode.fetch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.james.imap.api.message.BodyFetchElement;
import org.apache.james.imap.api.message.FetchData;
import org.apache.james.imap.message.response.FetchResponse;
import org.apache.james.imap.message.response.FetchResponse.BodyElement;
import org.apache.james.imap.message.response.FetchResponse.Envelope;
import org.apache.james.imap.message.response.FetchResponse.Structure;
import org.apache.james.imap.processor.fetch.MessageResultUtils;
import org.apache.james.mailbox.MessageSequenceNumber;
import org.apache.james.mailbox.exception.MailboxException;
import org.apache.james.mailbox.model.Content;
import org.apache.james.mailbox.model.Header;
import org.apache.james.mailbox.model.MessageResult;
import org.apache.james.mailbox.model.MimeDescriptor;
import org.apache.james.mailbox.model.MimePath;

/**
 * Builds James's {@link FetchResponse} for one message from the items of the client's FETCH:
 * FLAGS, INTERNALDATE, RFC822.SIZE, ENVELOPE, BODY, BODYSTRUCTURE, UID, MODSEQ and the body
 * sections.
 */
public class FetchResponseBuilder {
    /**
     * Also handed to every DescriptorStructure, so embedded messages get envelopes built the same
     * way as the top-level one.
     */
    private final EnvelopeBuilder envelopeBuilder;

    public FetchResponseBuilder(EnvelopeBuilder envelopeBuilder) {
        this.envelopeBuilder = envelopeBuilder;
    }

    /**
     * The sequence number is passed through untouched; every item not named in the FetchData is
     * passed to FetchResponse as null.
     */
    public FetchResponse build(FetchData fetch, MessageResult result, MessageSequenceNumber msn) throws IOException {
        try {
            final List<BodyElement> elements = new ArrayList<>();
            // Elements keep the order of the request, and sections of an unhandled type are
            // dropped.
            for (BodyFetchElement fetchElement : fetch.getBodyElements()) {
                final BodyElement element = bodyFetch(result, fetchElement);
                if (element != null) {
                    elements.add(element);
                }
            }
            // BODY without sections is the structure; with sections it only names them.
            final Structure body = fetch.contains(FetchData.Item.BODY) && elements.isEmpty()
                    ? new DescriptorStructure(result.getMimeDescriptor(), envelopeBuilder) : null;
            // BODYSTRUCTURE is built whenever requested, independent of body sections; with BODY
            // also requested, the descriptor tree is wrapped twice.
            final Structure bodyStructure = fetch.contains(FetchData.Item.BODY_STRUCTURE)
                    ? new DescriptorStructure(result.getMimeDescriptor(), envelopeBuilder) : null;
            final Envelope envelope = fetch.contains(FetchData.Item.ENVELOPE)
                    ? envelopeBuilder.buildEnvelope(result.getHeaders()) : null;
            return new FetchResponse(msn,
                    fetch.contains(FetchData.Item.FLAGS) ? toJavaxFlags(result.getFlags()) : null,
                    fetch.contains(FetchData.Item.UID) ? result.getUid() : null,
                    fetch.contains(FetchData.Item.MODSEQ) ? result.getModSeq() : null,
                    fetch.contains(FetchData.Item.INTERNAL_DATE) ? result.getInternalDate() : null,
                    fetch.contains(FetchData.Item.SIZE) ? Long.valueOf(result.getSize()) : null,
                    envelope, body, bodyStructure, elements);
        } catch (MailboxException e) {
            // Callers then only need to handle IOException.
            throw new IOException("Could not build the fetch response.", e);
        }
    }

    /**
     * James's FetchResponse still speaks javax.mail.
     */
    private static javax.mail.Flags toJavaxFlags(jakarta.mail.Flags flags) {
        // Absent flags stay null.
        if (flags == null) {
            return null;
        }
        // The two Flags classes are unrelated types, so each of the six system flags is tested and
        // copied one by one.
        final javax.mail.Flags result = new javax.mail.Flags();
        if (flags.contains(jakarta.mail.Flags.Flag.ANSWERED)) {
            result.add(javax.mail.Flags.Flag.ANSWERED);
        }
        if (flags.contains(jakarta.mail.Flags.Flag.DELETED)) {
            result.add(javax.mail.Flags.Flag.DELETED);
        }
        if (flags.contains(jakarta.mail.Flags.Flag.DRAFT)) {
            result.add(javax.mail.Flags.Flag.DRAFT);
        }
        if (flags.contains(jakarta.mail.Flags.Flag.FLAGGED)) {
            result.add(javax.mail.Flags.Flag.FLAGGED);
        }
        if (flags.contains(jakarta.mail.Flags.Flag.RECENT)) {
            result.add(javax.mail.Flags.Flag.RECENT);
        }
        if (flags.contains(jakarta.mail.Flags.Flag.SEEN)) {
            result.add(javax.mail.Flags.Flag.SEEN);
        }
        // User keywords are copied verbatim.
        for (String userFlag : flags.getUserFlags()) {
            result.add(userFlag);
        }
        return result;
    }

    private BodyElement bodyFetch(MessageResult result, BodyFetchElement fetchElement)
            throws IOException, MailboxException {
        final String name = fetchElement.getResponseName();
        final int[] positions = fetchElement.getPath();
        // A null or empty path means the whole message; otherwise the positions address a part,
        // for example [1, 2] is part 1.2.
        final MimePath path = positions == null || positions.length == 0 ? null : new MimePath(positions);
        final Collection<String> names = fetchElement.getFieldNames();
        final BodyElement element;
        switch (fetchElement.getSectionType()) {
            case CONTENT:
                // Without a path this is the full message, headers included; with one, it is that
                // part's MIME body.
                element = new ContentElement(name, path == null ? result.getFullContent() : result.getMimeBody(path));
                break;
            case HEADER:
                // Headers come from the top-level message, or from the addressed part when there
                // is a path.
                element = headerElement(result, name, path, MessageResultUtils.getAll(headers(result, path)));
                break;
            case HEADER_FIELDS:
                element = headerElement(result, name, path, MessageResultUtils.getMatching(names, headers(result, path)));
                break;
            case HEADER_NOT_FIELDS:
                element = headerElement(result, name, path,
                        MessageResultUtils.getNotMatching(names, headers(result, path)));
                break;
            case MIME:
                // The path is passed on as is to read the part's own MIME headers.
                element = new MimeBodyElement(name, MessageResultUtils.getAll(result.iterateMimeHeaders(path)));
                break;
            case TEXT:
                // TEXT is the body without the header block, of the message or of the part.
                element = new ContentElement(name, path == null ? result.getBody() : result.getBody(path));
                break;
            default:
                return null;
        }
        final Long firstOctet = fetchElement.getFirstOctet();
        // Without an origin the whole element is returned unwrapped.
        if (firstOctet == null) {
            return element;
        }
        final Long numberOfOctets = fetchElement.getNumberOfOctets();
        // A missing count is treated as unbounded, so the range runs to the end of the element.
        return new PartialElement(element, firstOctet, numberOfOctets == null ? Long.MAX_VALUE : numberOfOctets);
    }

    private Iterator<Header> headers(MessageResult result, MimePath path) throws MailboxException {
        // A null path selects the message's top-level headers.
        return path == null ? result.getHeaders().headers() : result.iterateHeaders(path);
    }

    /**
     * An empty header block is written as the lone CRLF only when a body follows it (RFC 3501).
     */
    private HeaderBodyElement headerElement(MessageResult result, String name, MimePath path, List<Header> headers)
            throws IOException, MailboxException {
        // A size of 2 is the lone CRLF of an empty header block.
        final HeaderBodyElement element = new HeaderBodyElement(name, headers);
        if (element.size() == 2) {
            // For the whole message, the body size is the total size less those 2 octets; for
            // example a 2-octet message gives 0 and the CRLF is dropped.
            final long bodySize = path == null ? result.getSize() - element.size()
                    : new ContentElement(name, result.getMimeBody(path)).size();
            if (bodySize <= 0) {
                element.noBody();
            }
        }
        return element;
    }

    private static class ContentElement implements BodyElement {
        private final String name;
        private final Content content;

        ContentElement(String name, Content content) {
            this.name = name;
            // A null content is replaced with an EmptyContent so size and stream need no null
            // checks.
            this.content = content == null ? new EmptyContent() : content;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public long size() throws IOException {
            try {
                return content.size();
            } catch (MailboxException e) {
                // BodyElement.size only declares IOException, so the mailbox error is wrapped.
                throw new IOException("Unable to get size for body element", e);
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return content.getInputStream();
        }
    }

    /**
     * A partial fetch, BODY[...]<first.count>: the octets from first on, at most count of them.
     */
    private static class PartialElement implements BodyElement {
        private final BodyElement delegate;
        private final long firstOctet;
        private final long numberOfOctets;

        PartialElement(BodyElement delegate, long firstOctet, long numberOfOctets) {
            this.delegate = delegate;
            this.firstOctet = firstOctet;
            this.numberOfOctets = numberOfOctets;
        }

        @Override
        public String getName() {
            // Only the origin is appended, for example BODY[] with first octet 10 is named
            // "BODY[]<10>".
            return delegate.getName() + "<" + firstOctet + ">";
        }

        @Override
        public long size() throws IOException {
            final long size = delegate.size();
            // Example: with size 100, first 90 and count 20, the result is min(20, 10) = 10; with
            // first 120 it is 0.
            return firstOctet > size ? 0 : Math.min(numberOfOctets, size - firstOctet);
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // The whole delegate is read into memory, then exposed as a view starting at the
            // clipped origin and spanning size(), which asks the delegate for its size again.
            try (InputStream in = delegate.getInputStream()) {
                final byte[] bytes = in.readAllBytes();
                return new ByteArrayInputStream(bytes, (int) Math.min(firstOctet, bytes.length), (int) size());
            }
        }
    }

    /**
     * BODY and BODYSTRUCTURE of one MIME part, an embedded message's with its envelope.
     */
    private static class DescriptorStructure implements Structure {
        private final MimeDescriptor descriptor;
        /**
         * Parameters are flattened into alternating name and value, so {charset=utf-8} becomes
         * ["charset", "utf-8"], in the map's iteration order.
         */
        private final List<String> parameters = new ArrayList<>();
        private final List<Structure> parts = new ArrayList<>();
        private final Structure embeddedMessage;
        private final Envelope envelope;

        /**
         * The whole tree is built eagerly in the constructor: each child part and the embedded
         * message get their own DescriptorStructure.
         */
        DescriptorStructure(MimeDescriptor descriptor, EnvelopeBuilder builder)
                throws MailboxException {
            this.descriptor = descriptor;
            for (Map.Entry<String, String> parameter : descriptor.contentTypeParameters().entrySet()) {
                parameters.add(parameter.getKey());
                parameters.add(parameter.getValue());
            }
            for (Iterator<MimeDescriptor> it = descriptor.parts(); it.hasNext();) {
                parts.add(new DescriptorStructure(it.next(), builder));
            }
            final MimeDescriptor embedded = descriptor.embeddedMessage();
            this.embeddedMessage = embedded == null ? null : new DescriptorStructure(embedded, builder);
            // The embedded descriptor also serves as the header source for its envelope, since a
            // MimeDescriptor is a Headers.
            this.envelope = embedded == null ? null : builder.buildEnvelope(embedded);
        }

        @Override
        public String getMediaType() {
            return descriptor.getMimeType();
        }

        @Override
        public String getSubType() {
            return descriptor.getMimeSubType();
        }

        @Override
        public List<String> getParameters() {
            return parameters;
        }

        @Override
        public String getId() {
            return descriptor.getContentID();
        }

        @Override
        public String getDescription() {
            return descriptor.getContentDescription();
        }

        @Override
        public String getEncoding() {
            return descriptor.getTransferContentEncoding();
        }

        @Override
        public long getOctets() {
            return descriptor.getBodyOctets();
        }

        @Override
        public long getLines() {
            return descriptor.getLines();
        }

        @Override
        public String getMD5() {
            return descriptor.getContentMD5();
        }

        @Override
        public Map<String, String> getDispositionParams() {
            return descriptor.getDispositionParams();
        }

        @Override
        public String getDisposition() {
            return descriptor.getDisposition();
        }

        @Override
        public List<String> getLanguages() {
            return descriptor.getLanguages();
        }

        @Override
        public String getLocation() {
            return descriptor.getContentLocation();
        }

        @Override
        public Iterator<Structure> parts() {
            return parts.iterator();
        }

        @Override
        public Envelope getEnvelope() {
            return envelope;
        }

        @Override
        public Structure getBody() {
            // The embedded message's structure, null for parts that are not messages.
            return embeddedMessage;
        }
    }
}
