/*
 * Decodes LOGIN into a LoginProxyRequest. It reads the user name and the password as two
 * consecutive astrings and then requires the line to end.
 */
package net.brilara.uptrust.proxy.imap.decode;

import net.brilara.uptrust.proxy.imap.request.LoginProxyRequest;

import org.apache.james.imap.api.ImapCommand;
import org.apache.james.imap.api.ImapMessage;
import org.apache.james.imap.api.Tag;
import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapSession;
import org.apache.james.imap.decode.DecodingException;
import org.apache.james.imap.decode.ImapRequestLineReader;
import org.apache.james.imap.decode.base.AbstractImapCommandParser;

public class LoginProxyCommandParser extends AbstractImapCommandParser {

    public LoginProxyCommandParser(final StatusResponseFactory statusResponseFactory) {
        // Registered as PROXY_LOGIN for any session state.
        super(ImapCommand.anyStateCommand("PROXY_LOGIN"), statusResponseFactory);
    }

    @Override
    protected ImapMessage decode(final ImapRequestLineReader reader, final Tag tag,
            final ImapSession session) throws DecodingException {
        // The order matters: the first astring is the user name and the second is the password.
        // Each may be an atom, a quoted string or a literal.
        final String userName = reader.astring();
        final String password = reader.astring();
        // Extra tokens after the password make decoding fail here.
        reader.eol();

        return new LoginProxyRequest(tag, userName, password);
    }

}
