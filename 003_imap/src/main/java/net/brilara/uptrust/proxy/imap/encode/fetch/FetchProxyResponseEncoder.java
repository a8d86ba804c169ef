/*
 * Writes a FetchProxyResponse as IMAP output. For each message sequence number it pairs the MIME
 * message with its metadata in a ProxyMessageResult and builds a FetchResponse from the requested
 * fetch data. The James FetchResponseEncoder then writes that response to the shared composer.
 * Once every FETCH response is written, the response's additional raw lines follow, each ended as
 * its own line.
 */
package net.brilara.uptrust.proxy.imap.encode.fetch;

import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.brilara.uptrust.proxy.imap.response.FetchProxyResponse;

import org.apache.james.imap.encode.FetchResponseEncoder;
import org.apache.james.imap.encode.ImapResponseComposer;
import org.apache.james.imap.encode.ImapResponseEncoder;
import org.apache.james.imap.message.response.FetchResponse;
import org.apache.james.mailbox.MessageSequenceNumber;
import org.apache.james.mailbox.model.FetchGroup;
import org.apache.james.mailbox.model.MessageMetaData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchProxyResponseEncoder implements ImapResponseEncoder<FetchProxyResponse> {
    private static final Logger LOG = LoggerFactory.getLogger(FetchProxyResponseEncoder.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<FetchProxyResponse> acceptableMessages() {
        return FetchProxyResponse.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void encode(FetchProxyResponse message, ImapResponseComposer composer) throws IOException {
        encodeFetch(message, composer);
        encodeAdditional(message, composer);
    }

    private void encodeFetch(FetchProxyResponse response, ImapResponseComposer composer) throws IOException {
        // The fetch group is derived once from the fetch data and given to every per-message
        // result, because that result needs it to decide what to load.
        FetchGroup fetchGroup = FetchDataConverter.getFetchGroup(response.getFetchData());
        FetchResponseBuilder builder = new FetchResponseBuilder(new EnvelopeBuilder());
        FetchResponseEncoder encoder = new FetchResponseEncoder(false);

        Map<MessageSequenceNumber, MimeMessage> messages = response.getMessages();
        Map<MessageSequenceNumber, MessageMetaData> metaDatas = response.getMetadata();

        Set<MessageSequenceNumber> msns;
        // If one map is empty, the other map's keys drive the loop. If both have entries, the
        // message keys drive it, so metadata with no message is silently dropped. A size mismatch
        // is only logged: messages {1,2,3} with metadata {1,2} still yields three responses, and
        // number 3 gets null metadata.
        if (messages.isEmpty()) {
            msns = metaDatas.keySet();
        } else if (metaDatas.isEmpty()) {
            msns = messages.keySet();
        } else {
            msns = messages.keySet();
            if (messages.size() != metaDatas.size()) {
                List<Integer> msgMsns = messages.keySet().stream().map(MessageSequenceNumber::asInt).collect(Collectors.toList());
                List<Integer> dataMsns = metaDatas.keySet().stream().map(MessageSequenceNumber::asInt).collect(Collectors.toList());
                LOG.warn("Expected same amount of messages and their corresponding metadata. Message sequence numbers for messages/metadata: {} / {}",
                        msgMsns, dataMsns);
            }
        }

        for (MessageSequenceNumber msn : msns) {
            // Either lookup can be null when the maps differ, for example every message when only
            // metadata was supplied; ProxyMessageResult replaces null metadata with an empty
            // placeholder.
            MimeMessage message = messages.get(msn);
            MessageMetaData metaData = metaDatas.get(msn);

            ProxyMessageResult result = new ProxyMessageResult(message, metaData);
            result.setFetchGroup(fetchGroup);

            FetchResponse fetchResponse = builder.build(response.getFetchData(), result, msn);
            encoder.encode(fetchResponse, composer);
        }
    }

    private void encodeAdditional(FetchProxyResponse response, ImapResponseComposer composer) throws IOException {
        for (String line : response.getAdditionalLines()) {
            // Suppresses the separator space the composer would otherwise write before the text,
            // so each extra line is emitted as given.
            composer.skipNextSpace();
            composer.message(line);
            composer.end();
        }
    }
}
