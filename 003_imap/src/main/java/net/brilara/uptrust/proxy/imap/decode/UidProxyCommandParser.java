/*
 * Decodes UID commands. It reads the subcommand name and looks up the parser registered for that
 * name. A FetchProxyCommandParser decodes the rest of the line itself. Every other subcommand
 * becomes a generic ProxyRequest named UID, whose text is the subcommand name joined to the raw
 * remainder.
 */
package net.brilara.uptrust.proxy.imap.decode;

import net.brilara.uptrust.proxy.imap.request.ProxyRequest;

import org.apache.james.imap.api.ImapCommand;
import org.apache.james.imap.api.ImapMessage;
import org.apache.james.imap.api.Tag;
import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapSession;
import org.apache.james.imap.decode.DecodingException;
import org.apache.james.imap.decode.ImapCommandParser;
import org.apache.james.imap.decode.ImapCommandParserFactory;
import org.apache.james.imap.decode.ImapRequestLineReader;
import org.apache.james.imap.decode.base.AbstractImapCommandParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UidProxyCommandParser extends AbstractImapCommandParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(UidProxyCommandParser.class);

    /**
     * Looks up the parser for the subcommand that follows UID.
     */
    private final ImapCommandParserFactory parserFactory;

    public UidProxyCommandParser(final ImapCommandParserFactory parserFactory,
            final StatusResponseFactory statusResponseFactory) {
        super(ImapCommand.anyStateCommand("PROXY_UID"), statusResponseFactory);
        this.parserFactory = parserFactory;
    }

    @Override
    protected ImapMessage decode(final ImapRequestLineReader request, final Tag tag,
            final ImapSession session) throws DecodingException {
        // Parse <command>
        final String commandName = request.atom();
        LOGGER.debug("Got <command>: UID {}", commandName);

        // If no parser is found for the name, instanceof is false for null, so the generic branch
        // handles it.
        final ImapCommandParser subcommandParser = parserFactory.getParser(commandName);

        if (subcommandParser instanceof FetchProxyCommandParser parser) {
            // The FETCH parser reads on from the current reader position, and its four-argument
            // decode is called with true.
            return parser.decode(request, tag, true, session);
        }

        // Unlike the other parsers, the remainder is not stripped and is appended directly to the
        // subcommand name. No separator is added, so any whitespace between them has to come from
        // the remainder itself.
        final String rest = request.line();
        return new ProxyRequest(tag, "UID", commandName + rest);
    }

}
