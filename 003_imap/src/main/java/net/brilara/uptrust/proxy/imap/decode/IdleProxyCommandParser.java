/*
 * Decodes the IDLE command line, which takes no arguments. It checks that the line ends after the
 * command name and returns an IdleProxyRequest of type START for the tag.
 */
package net.brilara.uptrust.proxy.imap.decode;

import net.brilara.uptrust.proxy.imap.request.IdleProxyRequest;

import org.apache.james.imap.api.ImapCommand;
import org.apache.james.imap.api.ImapMessage;
import org.apache.james.imap.api.Tag;
import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapSession;
import org.apache.james.imap.decode.DecodingException;
import org.apache.james.imap.decode.ImapRequestLineReader;
import org.apache.james.imap.decode.base.AbstractImapCommandParser;

public class IdleProxyCommandParser extends AbstractImapCommandParser {

    public IdleProxyCommandParser(final StatusResponseFactory statusResponseFactory) {
        // Registered as PROXY_IDLE for any session state.
        super(ImapCommand.anyStateCommand("PROXY_IDLE"), statusResponseFactory);
    }

    @Override
    protected ImapMessage decode(final ImapRequestLineReader reader, final Tag tag,
            final ImapSession session) throws DecodingException {
        // Anything after IDLE on the line fails decoding here, before a request is created.
        reader.eol();

        // Only the START type comes from this parser, because it decodes the command line that
        // opens an idle period.
        return new IdleProxyRequest(tag, IdleProxyRequest.Type.START);
    }

}
