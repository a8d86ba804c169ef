/*
 * Generic parser that takes the whole argument text of a command without interpreting it. One
 * instance is built per command name, and its request carries that name together with the stripped
 * remainder of the line.
 */
package net.brilara.uptrust.proxy.imap.decode;

import net.brilara.uptrust.proxy.imap.request.ProxyRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.james.imap.api.ImapCommand;
import org.apache.james.imap.api.ImapMessage;
import org.apache.james.imap.api.Tag;
import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapSession;
import org.apache.james.imap.decode.DecodingException;
import org.apache.james.imap.decode.ImapRequestLineReader;
import org.apache.james.imap.decode.base.AbstractImapCommandParser;

public class ProxyCommandParser extends AbstractImapCommandParser {

    /**
     * Every instance registers the same ImapCommand name PROXY, so this field is what tells the
     * requests apart.
     */
    private final String actualCommand;

    public ProxyCommandParser(final String command, final StatusResponseFactory statusResponseFactory) {
        super(ImapCommand.anyStateCommand("PROXY"), statusResponseFactory);
        this.actualCommand = command;
    }

    @Override
    protected ImapMessage decode(final ImapRequestLineReader request, final Tag tag,
            final ImapSession session) throws DecodingException {
        // A blank remainder becomes null, so a command with no arguments produces a request with
        // null text.
        final String rest = StringUtils.stripToNull(request.line());

        return new ProxyRequest(tag, actualCommand, rest);
    }

}
