/*
 * Decodes a FETCH command line into a FetchProxyRequest. It hands the sequence set and the fetch
 * items to James's FetchCommandParser, reaching that parser's protected decode through a private
 * subclass. It then copies the parsed id set and fetch data into the proxy request, together with
 * the UID flag. The inherited decode entry always passes useUids false. The package-visible
 * overload takes the flag, so a UID-prefixed form can reuse the same parsing.
 */
package net.brilara.uptrust.proxy.imap.decode;

import net.brilara.uptrust.proxy.imap.request.FetchProxyRequest;

import org.apache.james.imap.api.ImapCommand;
import org.apache.james.imap.api.ImapMessage;
import org.apache.james.imap.api.Tag;
import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapSession;
import org.apache.james.imap.decode.DecodingException;
import org.apache.james.imap.decode.ImapRequestLineReader;
import org.apache.james.imap.decode.base.AbstractImapCommandParser;
import org.apache.james.imap.decode.parser.FetchCommandParser;
import org.apache.james.imap.message.request.FetchRequest;

/**
 * Parses FETCH, and UID FETCH through UidProxyCommandParser, into a {@link FetchProxyRequest}. The
 * sequence set and the fetch items are read by James's FetchCommandParser.
 */
public class FetchProxyCommandParser extends AbstractImapCommandParser {

    /** Opens the protected decode of James's parser to this one. */
    private static final class JamesFetchParser extends FetchCommandParser {
        private JamesFetchParser(final StatusResponseFactory statusResponseFactory) {
            super(statusResponseFactory);
        }

        private FetchRequest parse(final ImapRequestLineReader reader, final Tag tag, final boolean useUids,
                final ImapSession session) throws DecodingException {
            // The cast relies on FetchCommandParser producing a FetchRequest; any other type would
            // fail here with a ClassCastException.
            return (FetchRequest) decode(reader, tag, useUids, session);
        }
    }

    private final JamesFetchParser fetchParser;

    public FetchProxyCommandParser(final StatusResponseFactory statusResponseFactory) {
        // The command is declared valid in any session state, so the base parser does no
        // state-based rejection for it.
        super(ImapCommand.anyStateCommand("PROXY_FETCH"), statusResponseFactory);
        // Both this parser and the delegate share one status response factory, so errors from
        // either side are built the same way.
        this.fetchParser = new JamesFetchParser(statusResponseFactory);
    }

    @Override
    protected ImapMessage decode(final ImapRequestLineReader reader, final Tag tag,
            final ImapSession session) throws DecodingException {
        // The plain FETCH path never uses UIDs.
        return decode(reader, tag, false, session);
    }

    /**
     * With useUids true, the id set is read as UIDs; the flag is passed to James's parser and also
     * stored on the request.
     */
    ImapMessage decode(final ImapRequestLineReader reader, final Tag tag, final boolean useUids,
            final ImapSession session) throws DecodingException {
        // James's parser consumes the rest of the line, and its DecodingException propagates to
        // the caller unchanged.
        final FetchRequest fetchRequest = fetchParser.parse(reader, tag, useUids, session);

        final FetchProxyRequest request = new FetchProxyRequest(tag);
        request.setIdSet(fetchRequest.getIdSet());
        request.setFetch(fetchRequest.getFetch());
        request.setUseUids(useUids);
        return request;
    }

}
