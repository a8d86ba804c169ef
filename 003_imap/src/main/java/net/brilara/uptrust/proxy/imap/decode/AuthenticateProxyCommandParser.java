/*
 * Decodes AUTHENTICATE into an AuthenticateProxyRequest. It reads the mechanism name as an IMAP
 * astring and keeps whatever follows on the same line as optional initial data.
 */
package net.brilara.uptrust.proxy.imap.decode;

import net.brilara.uptrust.proxy.imap.request.AuthenticateProxyRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.james.imap.api.ImapCommand;
import org.apache.james.imap.api.ImapMessage;
import org.apache.james.imap.api.Tag;
import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapSession;
import org.apache.james.imap.decode.DecodingException;
import org.apache.james.imap.decode.ImapRequestLineReader;
import org.apache.james.imap.decode.base.AbstractImapCommandParser;

public class AuthenticateProxyCommandParser extends AbstractImapCommandParser {

    public AuthenticateProxyCommandParser(final StatusResponseFactory statusResponseFactory) {
        // Registered as PROXY_AUTHENTICATE for any session state.
        super(ImapCommand.anyStateCommand("PROXY_AUTHENTICATE"), statusResponseFactory);
    }

    @Override
    protected ImapMessage decode(final ImapRequestLineReader reader, final Tag tag,
            final ImapSession session) throws DecodingException {
        // As an astring, the mechanism may come as an atom, a quoted string or a literal.
        final String authType = reader.astring();
        // When nothing but whitespace follows, data is null rather than an empty string.
        final String data = StringUtils.stripToNull(reader.line());

        return new AuthenticateProxyRequest(tag, authType, data);
    }

}
