package net.brilara.uptrust.proxy.imap.response;

import com.google.common.base.MoreObjects;

import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.james.imap.api.message.FetchData;
import org.apache.james.imap.api.message.response.ImapResponseMessage;
import org.apache.james.mailbox.MessageSequenceNumber;
import org.apache.james.mailbox.model.MessageMetaData;

@SuppressWarnings("javadoc")
public class FetchProxyResponse implements ImapResponseMessage {
    private final Map<MessageSequenceNumber, MimeMessage> messages;
    private final Map<MessageSequenceNumber, MessageMetaData> metaData;
    private final List<String> additionalLines;
    private FetchData fetchData;

    public FetchProxyResponse() {
        this(null, null, null);
    }

    public FetchProxyResponse(final Map<MessageSequenceNumber, MimeMessage> messages, final Map<MessageSequenceNumber, MessageMetaData> metaData, final List<String> additionalLines) {
        // Copying into a TreeMap keeps entries sorted by sequence number and detaches them from
        // the caller's map. A null argument yields an empty map, so the getters never return null.
        this.messages = messages == null ? new TreeMap<>() : new TreeMap<>(messages);
        this.metaData = metaData == null ? new TreeMap<>() : new TreeMap<>(metaData);
        // A null list becomes an empty list. Otherwise the lines are copied, so later changes to
        // the caller's list are not seen here.
        this.additionalLines = additionalLines == null ? new ArrayList<>(5) : new ArrayList<>(additionalLines);
    }

    /**
     * Contains the fetched messages. The map entries are ordered in ascending order of their
     * {@link MessageSequenceNumber}.
     *
     * @return the messages, may be empty but never <code>null</code>
     * @see #getMetadata()
     */
    public Map<MessageSequenceNumber, MimeMessage> getMessages() {
        // This returns the internal map itself, so changes made by callers change this response.
        return this.messages;
    }

    /**
     * Contains the {@link MessageMetaData} of the fetched messages, ordered by their {@link MessageSequenceNumber}.
     *
     * @return the metadata, may be empty but never <code>null</code>
     * @see #getMessages()
     */
    public Map<MessageSequenceNumber, MessageMetaData> getMetadata() {
        return this.metaData;
    }

    /**
     * Additional IMAP lines.
     *
     * @return the additional lines, never <code>null</code>
     */
    public List<String> getAdditionalLines() {
        return this.additionalLines;
    }

    public FetchData getFetchData() {
        return this.fetchData;
    }

    public void setFetchData(FetchData fetchData) {
        this.fetchData = fetchData;
    }

    @Override
    public String toString() {
        final List<String> lines = getAdditionalLines();
        // Estimates 50 characters per line plus 7 for "<empty>". For example, 3 lines reserve 157
        // characters.
        final StringBuilder builder = new StringBuilder(50 * lines.size() + 7);
        if (lines.isEmpty()) {
            builder.append("<empty>");
        } else {
            for (String line : lines) {
                // A newline goes before every line, so each IMAP line starts on its own row after
                // the field label.
                builder.append('\n');
                builder.append(line);
            }
        }

        // Only the sequence numbers of the messages are printed, not their content.
        return MoreObjects.toStringHelper(this)
                .add("messages", getMessages().keySet())
                .add("additionalLines", builder.toString())
                .toString();
    }
}
