package net.brilara.uptrust.proxy.imap.response;

import net.brilara.uptrust.proxy.base.response.BaseProxyResponse;

import org.apache.james.imap.api.Tag;
import org.apache.james.imap.api.message.response.ImapResponseMessage;
import org.apache.james.imap.api.message.response.StatusResponse;
import org.apache.james.imap.message.response.ImmutableStatusResponse;

/**
 * Subclass of {@link BaseProxyResponse} that can be used as an IMAP response message.
 */
public class ProxyResponse extends BaseProxyResponse implements ImapResponseMessage {

    /**
     * Utility method for identifying OK response to a previously executed IMAP command.
     *
     * @param response the response to check
     * @param tag the tag of the executed command
     * @return whether response is "OK"
     */
    public static final boolean isOk(final ImapResponseMessage response, final Tag tag) {
        // A status response counts only by its type. The tag is not compared here.
        if (response instanceof ImmutableStatusResponse) {
            final ImmutableStatusResponse isr = (ImmutableStatusResponse) response;
            return isr.getServerResponseType() == StatusResponse.Type.OK;
        }

        if (!(response instanceof ProxyResponse)) {
            return false;
        }

        final String[] lines = ((ProxyResponse) response).getLines();
        if (lines.length == 0) {
            return false;
        }

        // Only the last line decides. With tag "a1" it must begin with "a1 OK". The space keeps
        // tag "a" from matching "a1 OK".
        final String lastLine = lines[lines.length - 1];
        return lastLine.startsWith(tag.asString() + " OK");
    }

    /**
     * Utility method for identifying a continuation request ("+") as the last response line.
     *
     * @param response the response to check
     * @return whether the last response line is a continuation request
     */
    public static final boolean isContinue(final ImapResponseMessage response) {
        if (!(response instanceof ProxyResponse)) {
            return false;
        }

        final String[] lines = ((ProxyResponse) response).getLines();
        if (lines.length == 0) {
            return false;
        }

        final String lastLine = lines[lines.length - 1];
        // Any last line starting with "+" counts, whatever follows.
        return lastLine.startsWith("+");
    }

    public ProxyResponse(final Tag tag, final String response) {
        // Tag and text are joined by one space, e.g. "a1" and "OK done" give "a1 OK done".
        super(tag.asString() + " " + response);
    }

    /**
     * c'tor for single line response
     *
     * @param line: IMAP response line
     */
    public ProxyResponse(final String line) {
        super(line);
    }

    /**
     * c'tor for multiple line response
     *
     * @param lines: IMAP responses
     */
    public ProxyResponse(final String[] lines) {
        super(lines);
    }

    public ProxyResponse(final BaseProxyResponse baseResponse) {
        // A null base response passes null lines on to the superclass.
        super(baseResponse == null ? null : baseResponse.getLines());
    }
}
