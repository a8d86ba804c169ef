/*
 * Writes a ProxyResponse to the client as raw text. Each stored line is written as its own message
 * and ended in list order, without any further IMAP formatting.
 */
package net.brilara.uptrust.proxy.imap.encode;

import java.io.IOException;

import net.brilara.uptrust.proxy.imap.response.ProxyResponse;

import org.apache.james.imap.encode.ImapResponseComposer;
import org.apache.james.imap.encode.ImapResponseEncoder;

public class ProxyResponseEncoder implements ImapResponseEncoder<ProxyResponse> {

    @Override
    public Class<ProxyResponse> acceptableMessages() {
        // Limits this encoder to ProxyResponse messages.
        return ProxyResponse.class;
    }

    @Override
    public void encode(final ProxyResponse message, final ImapResponseComposer composer)
            throws IOException {
        for (final String line : message.getLines()) {
            // Stops the composer from putting its usual separating space before the text, so the
            // line goes out exactly as stored.
            composer.skipNextSpace();
            composer.message(line);
            // Ends the current line, so each stored string becomes one response line.
            composer.end();
        }
    }

}
