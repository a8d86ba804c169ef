/*
 * Collects each IMAP response passed to respond into a list in arrival order, so callers can read
 * them back through getResponses and reset them with clear.
 */
package net.brilara.uptrust.proxy.imap.response;

import java.util.ArrayList;
import java.util.List;

import org.apache.james.imap.api.message.response.ImapResponseMessage;
import org.apache.james.imap.api.process.ImapProcessor;

public class RecordingResponder implements ImapProcessor.Responder {
    private final List<ImapResponseMessage> responses;

    public RecordingResponder() {
        this(new ArrayList<>());
    }

    /**
     * The given list is stored without copying, so the caller's list receives every response and
     * is emptied by clear.
     */
    public RecordingResponder(final List<ImapResponseMessage> responses) {
        this.responses = responses;
    }

    @Override
    public void respond(final ImapResponseMessage response) {
        getResponses().add(response);
    }

    public List<ImapResponseMessage> getResponses() {
        return this.responses;
    }

    public void clear() {
        getResponses().clear();
    }

    @Override
    public String toString() {
        return "Responses" + getResponses();
    }

}
