/*
 * Decodes a LOGOUT command, which takes no arguments. It checks for end of line and returns a
 * LogoutProxyRequest that carries only the tag.
 */
package net.brilara.uptrust.proxy.imap.decode;

import net.brilara.uptrust.proxy.imap.request.LogoutProxyRequest;

import org.apache.james.imap.api.ImapCommand;
import org.apache.james.imap.api.ImapMessage;
import org.apache.james.imap.api.Tag;
import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapSession;
import org.apache.james.imap.decode.DecodingException;
import org.apache.james.imap.decode.ImapRequestLineReader;
import org.apache.james.imap.decode.base.AbstractImapCommandParser;

public class LogoutProxyCommandParser extends AbstractImapCommandParser {

    public LogoutProxyCommandParser(final StatusResponseFactory statusResponseFactory) {
        // Registered as PROXY_LOGOUT for any session state.
        super(ImapCommand.anyStateCommand("PROXY_LOGOUT"), statusResponseFactory);
    }

    @Override
    protected ImapMessage decode(final ImapRequestLineReader reader, final Tag tag,
            final ImapSession session) throws DecodingException {
        // Trailing arguments cause a DecodingException instead of a logout request.
        reader.eol();
        return new LogoutProxyRequest(tag);
    }

}
