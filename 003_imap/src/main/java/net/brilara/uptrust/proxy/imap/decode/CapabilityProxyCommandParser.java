/*
 * Decodes a CAPABILITY command, which takes no arguments. It requires the line to end right after
 * the command name and returns a request holding only the tag.
 */
package net.brilara.uptrust.proxy.imap.decode;

import net.brilara.uptrust.proxy.imap.request.CapabilityProxyRequest;

import org.apache.james.imap.api.ImapCommand;
import org.apache.james.imap.api.ImapMessage;
import org.apache.james.imap.api.Tag;
import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapSession;
import org.apache.james.imap.decode.DecodingException;
import org.apache.james.imap.decode.ImapRequestLineReader;
import org.apache.james.imap.decode.base.AbstractImapCommandParser;

public class CapabilityProxyCommandParser extends AbstractImapCommandParser {

    public CapabilityProxyCommandParser(final StatusResponseFactory statusResponseFactory) {
        // Registered as PROXY_CAPABILITY so the command is accepted in any session state.
        super(ImapCommand.anyStateCommand("PROXY_CAPABILITY"), statusResponseFactory);
    }

    @Override
    protected ImapMessage decode(final ImapRequestLineReader reader, final Tag tag,
            final ImapSession session) throws DecodingException {
        // Consumes the end of the line. Any argument left before it makes the reader throw a
        // DecodingException instead of building a request.
        reader.eol();
        return new CapabilityProxyRequest(tag);
    }

}
