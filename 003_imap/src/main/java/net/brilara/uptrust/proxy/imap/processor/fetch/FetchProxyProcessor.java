/*
 * Answers an IMAP FETCH by sending the server up to two FETCH requests that reuse the client's
 * tag: one for the metadata items FLAGS, INTERNALDATE, MODSEQ and UID, and one for the whole
 * message as BODY[] or BODY.PEEK[]. Metadata lines are parsed into a map keyed by sequence number.
 * Each message literal is rebuilt from the response lines into a MimeMessage and handed to the
 * mail handler, and other lines are kept as additional lines. The server's tagged OK lines are
 * stripped. The outer doProcess sends one tagged OK of its own only when the inner doProcess has
 * set the session flag to TRUE.
 */
package net.brilara.uptrust.proxy.imap.processor.fetch;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.brilara.cryptography.util.MessageUtil;
import net.brilara.uptrust.proxy.base.handler.IMailHandler;
import net.brilara.uptrust.proxy.base.proxy.IProxy;
import net.brilara.uptrust.proxy.imap.processor.ProxyProcessor;
import net.brilara.uptrust.proxy.imap.request.FetchProxyRequest;
import net.brilara.uptrust.proxy.imap.request.ProxyRequest;
import net.brilara.uptrust.proxy.imap.response.FetchProxyResponse;
import net.brilara.uptrust.proxy.imap.response.ProxyResponse;

import org.apache.james.imap.api.Tag;
import org.apache.james.imap.api.display.HumanReadableText;
import org.apache.james.imap.api.message.BodyFetchElement;
import org.apache.james.imap.api.message.FetchData;
import org.apache.james.imap.api.message.FetchData.Item;
import org.apache.james.imap.api.message.response.StatusResponse;
import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapProcessor;
import org.apache.james.imap.api.process.ImapSession;
import org.apache.james.mailbox.MessageSequenceNumber;
import org.apache.james.mailbox.model.MessageMetaData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchProxyProcessor extends ProxyProcessor<FetchProxyRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(FetchProxyProcessor.class);

    /**
     * Session attribute key that carries the success flag from doProcess(ProxyData) to
     * doProcess(request, responder, session); each FETCH sets it to FALSE first, reads it
     * afterwards and then clears it.
     */
    private static final String SESSION_OK_ID = FetchProxyProcessor.class.getName() + ".Ok";

    /**
     * Matches the first line of a message literal, e.g. "* 3 FETCH (UID 17 BODY[] {2048}",
     * allowing up to two FLAGS or UID items before BODY[]. The msn group gives the sequence
     * number, and amount gives the literal size in bytes, which decides how many following lines
     * are read.
     */
    static private final Pattern MESSAGE_START_PATTERN =
            Pattern.compile("^\\* (?<msn>\\d+) FETCH \\((?:(?:FLAGS \\((?<flags>[^)]*)\\)) |(?:UID (?<uid>\\d+)) ){0,2}BODY(?:\\.PEEK)?\\[\\] \\{(?<amount>\\d+)\\}",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Items served by the metadata request; any one of them in the client's FETCH, or a UID FETCH,
     * triggers that request.
     */
    private final static List<Item> METADATA_ITEMS = Arrays.asList(//
            FetchData.Item.FLAGS, //
            FetchData.Item.INTERNAL_DATE, //
            FetchData.Item.MODSEQ, //
            FetchData.Item.UID);

    private final Session mailSession;
    private final IMailHandler mailHandler;

    public FetchProxyProcessor(Session mailSession, IMailHandler mailHandler,
            StatusResponseFactory statusResponseFactory, ImapProcessor next) {
        super(FetchProxyRequest.class, statusResponseFactory, next);
        this.mailSession = mailSession;
        this.mailHandler = mailHandler;
    }

    /**
     * Runs the metadata request first and the message request second, filling one
     * FetchProxyResponse. If either server reply lacks a tagged OK, that raw reply becomes the
     * response and the method returns before the session flag is set, so no extra OK is sent.
     */
    @Override
    protected void doProcess(ProxyData<FetchProxyRequest> data) throws IOException {
        FetchProxyResponse fetchResponse = new FetchProxyResponse();
        fetchResponse.setFetchData(data.request.getFetch());

        if (isMetadataRequested(data.request)) {
            FetchProxyRequest metadataRequest = createMetadataRequest(data.request);
            ProxyResponse proxyResponse = sendProxy(data.proxy, metadataRequest);
            if (!isOkResponse(proxyResponse, metadataRequest.getTag())) {
                data.response = proxyResponse;
                return;
            }
            parseMetadataResponse(proxyResponse, fetchResponse);
            // The server's OK is dropped because the outer doProcess sends its own. Both requests
            // carry the client's tag, so the same pattern also removes the message request's OK.
            removeOkResponse(fetchResponse, metadataRequest.getTag());
        }

        if (isMessageRequested(data.request)) {
            FetchProxyRequest messageRequest = createMessageRequest(data.request);
            ProxyResponse proxyResponse = sendProxy(data.proxy, messageRequest);
            if (!isOkResponse(proxyResponse, messageRequest.getTag())) {
                data.response = proxyResponse;
                return;
            }
            try {
                parseMessageResponse(proxyResponse, fetchResponse);
            } catch (MessagingException e) {
                throw new IOException("Could not parse mime message.", e);
            }
            removeOkResponse(fetchResponse, messageRequest.getTag());
        }

        // Reached only after every requested part returned OK and was parsed.
        data.session.setAttribute(SESSION_OK_ID, Boolean.TRUE);
        data.response = fetchResponse;
    }

    /**
     * The flag is reset to FALSE before delegating, so a failure or early return leaves no OK.
     * After super.doProcess returns, a TRUE flag sends a tagged OK COMPLETED for the original
     * command, and the attribute is cleared to null either way.
     */
    @Override
    protected void doProcess(FetchProxyRequest request, Responder responder, ImapSession session) {
        session.setAttribute(SESSION_OK_ID, Boolean.FALSE);
        super.doProcess(request, responder, session);
        Boolean ok = (Boolean) session.getAttribute(SESSION_OK_ID);
        if (ok) {
            StatusResponse okResponse =
                    getFactory().taggedOk(request.getTag(), request.getActualCommand(), HumanReadableText.COMPLETED);
            responder.respond(okResponse);
        }
        session.setAttribute(SESSION_OK_ID, null);
    }

    private ProxyResponse sendProxy(final IProxy<ProxyRequest, ProxyResponse> proxy, ProxyRequest request)
            throws IOException {
        ProxyResponse response = proxy.send(request);
        LOG.debug("Received proxy response (from server to MUA): {}", response);
        return response;
    }

    /**
     * Searches backward from the last line, where the tagged status of a reply usually sits. The
     * tag is wrapped in \Q..\E so its characters are not read as regex syntax; for tag A1, "a1 ok
     * done" also matches because case is ignored.
     */
    private boolean isOkResponse(ProxyResponse response, Tag tag) {
        Pattern pattern = Pattern.compile("^\\Q" + tag.asString() + "\\E OK", Pattern.CASE_INSENSITIVE);
        String[] lines = response.getLines();
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i];
            if (pattern.matcher(line).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every additional line that starts with the tag followed by OK, leaving untagged
     * lines and NO or BAD lines in place.
     */
    private void removeOkResponse(FetchProxyResponse fetchResponse, Tag tag) {
        Pattern pattern = Pattern.compile("^\\Q" + tag.asString() + "\\E OK", Pattern.CASE_INSENSITIVE);
        Iterator<String> iter = fetchResponse.getAdditionalLines().iterator();
        while (iter.hasNext()) {
            if (pattern.matcher(iter.next()).find()) {
                iter.remove();
            }
        }
    }

    /**
     * A UID FETCH always takes the metadata path, because its UIDs come from that request even
     * when the client did not name UID.
     */
    private boolean isMetadataRequested(FetchProxyRequest request) {
        if (request.isUseUids()) {
            return true;
        }
        FetchData fetch = request.getFetch();
        return METADATA_ITEMS.stream().filter(fetch::contains).findAny().isPresent();
    }

    private FetchProxyRequest createMetadataRequest(FetchProxyRequest orgRequest) {
        FetchProxyRequest metaRequest = new FetchProxyRequest(orgRequest, orgRequest.getTag());
        FetchData orgFetch = orgRequest.getFetch();
        @SuppressWarnings("null")
        List<Item> items = METADATA_ITEMS.stream().filter(orgFetch::contains).collect(Collectors.toList());
        // A UID FETCH reply must carry UIDs, so UID is added when the client's item list lacked
        // it.
        if (orgRequest.isUseUids() && !items.contains(FetchData.Item.UID)) {
            items.add(FetchData.Item.UID);
        }
        metaRequest.setFetch(FetchData.builder().fetch(items).build());
        LOG.debug("Create meta data request: {}", metaRequest);
        return metaRequest;
    }

    /**
     * Each line the parser accepts becomes one map entry keyed by sequence number, and a later
     * line for the same number replaces an earlier one. Every other line, including the tagged OK,
     * goes to the additional lines.
     */
    private void parseMetadataResponse(ProxyResponse proxyResponse, FetchProxyResponse fetchResponse) {
        String[] lines = proxyResponse.getLines();
        MetaDataParser parser = new MetaDataParser();
        for (String line : lines) {
            if (parser.isMetaData(line)) {
                Map.Entry<MessageSequenceNumber, MessageMetaData> msnMetaData = parser.parse(line);
                fetchResponse.getMetadata().put(msnMetaData.getKey(), msnMetaData.getValue());
            } else {
                fetchResponse.getAdditionalLines().add(line);
            }
        }
        LOG.debug("Parsed meta data response: {}", fetchResponse);
    }

    /**
     * The message request is skipped only when isOnlyFlags() holds; any other item list still
     * fetches the whole message.
     */
    private boolean isMessageRequested(FetchProxyRequest request) {
        return !request.getFetch().isOnlyFlags();
    }

    private FetchProxyRequest createMessageRequest(FetchProxyRequest orgRequest) {
        // BODY.PEEK[] is used unless the client's fetch would set \Seen, so the upstream request
        // changes that flag only when the original would.
        boolean peek = !orgRequest.getFetch().isSetSeen();
        FetchProxyRequest msgRequest = new FetchProxyRequest(orgRequest, orgRequest.getTag());
        msgRequest.setFetch(FetchData.builder().add(BodyFetchElement.createRFC822(), peek).build());
        LOG.debug("Created message request: {}", msgRequest);
        return msgRequest;
    }

    /**
     * On each literal start, parses the following amount bytes into a message, passes it to the
     * mail handler, stores it by sequence number and jumps past the literal. Other lines are added
     * only if not already present, which avoids repeating lines collected from the metadata reply.
     */
    private void parseMessageResponse(ProxyResponse proxyResponse, FetchProxyResponse fetchResponse)
            throws IOException, MessagingException {
        String[] lines = proxyResponse.getLines();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            Matcher matcher = MESSAGE_START_PATTERN.matcher(line);

            if (matcher.find()) {
                MessageSequenceNumber msn = MessageSequenceNumber.of(Integer.parseInt(matcher.group("msn")));
                int amount = Integer.parseInt(matcher.group("amount"));

                MimeMessage msg = parseMessage(lines, i + 1, amount);
                MessageUtil.trace(msg, "Parsed message for sequence number " + msn + ":", LOG);
                handleCryptography(msg);
                fetchResponse.getMessages().put(msn, msg);
                // skipLinesTo returns the index of the first line after the literal; subtracting
                // one offsets the loop's i++.
                i = skipLinesTo(lines, i + 1, amount) - 1;
            } else {
                // fetch flags response
                if (!fetchResponse.getAdditionalLines().contains(line)) {
                    fetchResponse.getAdditionalLines().add(line);
                }
            }
        }

        LOG.debug("Parsed message response: {}", fetchResponse);
    }

    private MimeMessage parseMessage(String[] lines, int lineStart, int amount)
            throws MessagingException, IOException {
        try (
                InputStream is = new LinesInputStream(lines, lineStart, amount)) {
            return new MimeMessage(mailSession, is);
        }
    }

    private void handleCryptography(MimeMessage msg) {
        mailHandler.handleMessage(msg);
    }

    /**
     * Counts each line as its length plus two bytes for CRLF, which equals its byte count because
     * the lines are ISO-8859-1 text. Only a negative remainder stops the scan. For amount 12 with
     * lines "abcd", "efgh", ")" the remainder goes 6, 0, -3, so the index after ")" is returned.
     * With amount 10 it goes 4, -2, and the index of ")" is returned.
     */
    private int skipLinesTo(String[] lines, int lineStart, int amount) {
        int remaining = amount;
        for (int i = lineStart; i < lines.length; i++) {
            if (remaining < 0) {
                return i;
            }
            // One line consists of text with variable length plus \r and \n bytes
            remaining -= (lines[i].length() + 2);
        }
        // Reached end of lines:
        return lines.length;
    }

    /**
     * Replays the response lines from startIndex as the bytes of a message literal, adding CR (13)
     * and LF (10) after each line. It reports end of stream once byteAmount bytes have been
     * returned.
     */
    private static class LinesInputStream extends InputStream {

        private final String[] lines;
        private int lineIndex;
        /**
         * Bytes still to deliver; read returns -1 once this reaches zero, even partway through a
         * line.
         */
        private int restAmount;
        private byte[] currentBytes;
        private int byteIndex;
        /**
         * True after the current line's CR has been returned and its LF is still due.
         */
        private boolean prepareNextLine;

        public LinesInputStream(String[] lines, int startIndex, int byteAmount) {
            this.lines = lines;
            this.lineIndex = startIndex;
            this.restAmount = byteAmount;
            // If startIndex is past the last line, currentBytes stays null and the first read with
            // a positive amount throws IOException.
            if (startIndex < 0) {
                throw new IllegalArgumentException("Start index cannot be negative.");
            } else if (startIndex < lines.length) {
                // The lines were read as ISO-8859-1, so this gives back the bytes as received.
                this.currentBytes = lines[startIndex].getBytes(StandardCharsets.ISO_8859_1);
                this.lineIndex++;
            }
        }

        /**
         * For the single line "ab" and amount 4, the reads return 'a', 'b', 13, 10, then -1.
         * Running out of lines before the amount is used up throws IOException.
         */
        @Override
        public int read() throws IOException {
            if (restAmount <= 0) {
                return -1;
            } else if (currentBytes == null) {
                throw new IOException("Unexpected end of stream reached.");
            }
            restAmount--;

            if (byteIndex < currentBytes.length) {
                return currentBytes[byteIndex++] & 0xff;
            }

            // CR / LF
            if (!prepareNextLine) {
                prepareNextLine = true;
                return 13;
            }
            prepareNextLine = false;

            if (lineIndex < lines.length) {
                currentBytes = lines[lineIndex++].getBytes(StandardCharsets.ISO_8859_1);
                this.byteIndex = 0;
            } else {
                // With no line left, the next read throws unless the amount is already exhausted.
                currentBytes = null;
            }

            return 10;
        };

    }

}
