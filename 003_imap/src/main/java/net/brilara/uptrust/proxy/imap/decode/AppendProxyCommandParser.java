/*
 * Decodes the arguments of an APPEND command into an AppendProxyRequest. It reads the whole
 * remainder of the request line as one string and rejects it unless it contains a literal size
 * marker. It then parses the literal info from that string and passes the info on together with
 * the full argument text.
 */
package net.brilara.uptrust.proxy.imap.decode;

import net.brilara.uptrust.proxy.imap.literal.LiteralInfo;
import net.brilara.uptrust.proxy.imap.literal.LiteralUtil;
import net.brilara.uptrust.proxy.imap.request.AppendProxyRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.james.imap.api.ImapCommand;
import org.apache.james.imap.api.ImapMessage;
import org.apache.james.imap.api.Tag;
import org.apache.james.imap.api.display.HumanReadableText;
import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapSession;
import org.apache.james.imap.decode.DecodingException;
import org.apache.james.imap.decode.ImapRequestLineReader;
import org.apache.james.imap.decode.base.AbstractImapCommandParser;

public class AppendProxyCommandParser extends AbstractImapCommandParser {

    public AppendProxyCommandParser(final StatusResponseFactory statusResponseFactory) {
        // Registered under the name PROXY_APPEND, so it is accepted in any session state.
        super(ImapCommand.anyStateCommand("PROXY_APPEND"), statusResponseFactory);
    }

    @Override
    protected ImapMessage decode(final ImapRequestLineReader reader, final Tag tag,
            final ImapSession session) throws DecodingException {
        // A blank or missing remainder becomes null here rather than an empty string.
        final String rest = StringUtils.stripToNull(reader.line());

        // Without a literal, the command fails with ILLEGAL_ARGUMENTS before parseLiteral is ever
        // reached.
        if (!LiteralUtil.containsLiteral(rest)) {
            throw new DecodingException(HumanReadableText.ILLEGAL_ARGUMENTS, "Could not parse size.");
        }

        final LiteralInfo info = LiteralUtil.parseLiteral(rest);

        // The request keeps the whole stripped argument text, not only the parts described by the
        // literal info.
        return new AppendProxyRequest(tag, rest, info);
    }

}
