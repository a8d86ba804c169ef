/*
 * Connects to an IMAP server through the base proxy, upgrades with STARTTLS when configured, and
 * decides when a server response is complete. connect checks the greeting and then calls the base
 * startTls. doStartTls sends a STARTTLS command tagged "tls" and expects a tagged OK. read takes a
 * single line while idling and otherwise delegates to the base read. isExpectMoreLines judges line
 * by line whether a response continues; it keeps the literalRest counter between calls, so a
 * response's lines must reach it in order.
 */
package net.brilara.uptrust.proxy.imap.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brilara.uptrust.proxy.base.proxy.BaseProxy;
import net.brilara.uptrust.proxy.base.proxy.ETransportSecurity;
import net.brilara.uptrust.proxy.base.response.BaseProxyResponse;
import net.brilara.uptrust.proxy.imap.request.IdleProxyRequest;
import net.brilara.uptrust.proxy.imap.request.ProxyRequest;
import net.brilara.uptrust.proxy.imap.response.ProxyResponse;

import org.apache.commons.lang3.Strings;
import org.apache.james.imap.api.ImapCommand;
import org.apache.james.imap.api.ImapConstants;
import org.apache.james.imap.api.Tag;

public class ImapProxy extends BaseProxy<ProxyRequest, ProxyResponse> {
    public static final String PROXY_PARAM = ImapProxy.class.getCanonicalName();

    private static final String SERVER_BYE = "* BYE";
    private static final Pattern LITERAL_AT_END = Pattern.compile("\\{(\\d+)\\}$");

    /**
     * Bytes of a server literal still outstanding, carried from one isExpectMoreLines call to the
     * next; 0 means the next line is outside any literal.
     */
    private int literalRest;

    public ImapProxy(final InetSocketAddress address) {
        super(address);
    }

    @Override
    public ProxyResponse connect() throws IOException, UnknownHostException {
        final ProxyResponse answer = super.connect();
        // When STARTTLS is configured, the last greeting line must start with "* OK", ignoring
        // case; otherwise the connection is closed and fails with an IOException. The greeting is
        // returned.
        if (getTransportSecurity() == ETransportSecurity.START_TLS) {
            if (!canStartTls(answer)) {
                close();
                throw new IOException("Cannot STARTTLS. Server greeting: " + answer);
            }
            startTls();
        }
        return answer;
    }

    @Override
    protected BaseProxyResponse read(final ProxyRequest request) throws IOException {
        final BaseProxyResponse answer;
        // Only the IDLE phase of an idle request takes this path; START and STOP requests, like
        // all others, use the base read.
        if (request instanceof IdleProxyRequest && ((IdleProxyRequest) request).getType() == IdleProxyRequest.Type.IDLE) {
            answer = readIdling();
        } else {
            answer = super.read(request);
        }
        return answer;
    }

    /**
     * Reads exactly one line while idling. A SocketTimeoutException means the server sent nothing
     * within the read timeout and yields NO_RESPONSE instead of an error.
     */
    private BaseProxyResponse readIdling() throws IOException {
        BaseProxyResponse answer;
        try {
            final String line = getReader().readLine();
            getLog().trace("Read from {}: {}", getAddress(), line);
            answer = new BaseProxyResponse(line);
        } catch (final SocketTimeoutException e) {
            getLog().trace("No server data.");
            answer = BaseProxyResponse.NO_RESPONSE;
        }
        return answer;
    }

    @Override
    protected ProxyResponse toResponse(final BaseProxyResponse response) {
        return new ProxyResponse(response);
    }

    /**
     * An empty greeting gives false, so STARTTLS is refused without indexing an empty array.
     */
    private boolean canStartTls(final ProxyResponse response) {
        final String[] lines = response.getLines();
        return lines.length != 0 && Strings.CI.startsWith(lines[lines.length - 1], "* OK");
    }

    protected void doStartTls() throws IOException {
        // The tag "tls" must match the "tls OK" prefix checked below; the request has no
        // arguments, so the line sent is "tls STARTTLS".
        final ProxyRequest startTlsRequest = new ProxyRequest(new Tag("tls"), ImapConstants.STARTTLS_COMMAND.getName(), null);
        getLog().debug("STARTTLS request: {}", startTlsRequest);
        write(startTlsRequest);
        final BaseProxyResponse answer = read(startTlsRequest);
        getLog().debug("STARTTLS response: {}", answer);
        final String[] answerLines = answer.getLines();
        // Only the last response line decides: any line not starting with "tls OK", ignoring case,
        // such as "tls NO" or "tls BAD", fails with an IOException.
        if (!Strings.CI.startsWith(answerLines[answerLines.length - 1], "tls OK")) {
            throw new IOException("Failed to STARTTLS. Server answer: " + answerLines[answerLines.length - 1]);
        }
    }

    @Override
    protected boolean isExpectMoreLines(final String line, final ProxyRequest request) {
        // Inside a literal ("{n}" at a line's end) no line ends the read. Its bytes are counted as
        // a line's length + 2 for CRLF, one char per byte; only what follows the literal is checked.
        String rest = line;
        if (literalRest > 0) {
            final int inLiteral = literalRest;
            literalRest -= line.length() + 2;
            if (literalRest >= 0) {
                return true;
            }
            // Example: with literalRest 5 and the line "hello)" of length 6, 5 - 8 = -3, so the
            // literal ends inside this line and rest becomes ")". With the line "hello" instead,
            // rest is "", which matches no end condition, so more lines are expected.
            rest = line.substring(Math.min(inLiteral, line.length()));
        }
        final Matcher literal = LITERAL_AT_END.matcher(rest);
        // A new "{n}" at the end of the remainder starts a literal of n bytes; "{0}" sets 0 and so
        // is treated as no literal.
        literalRest = literal.find() ? Integer.parseInt(literal.group(1)) : 0;
        // With no request, no further lines are awaited. Otherwise reading continues while a
        // literal is pending, and stops at a continuation "+", the request's tagged completion
        // line or a server BYE.
        return request != null && (literalRest > 0 || !isContinuationResponse(rest)
                && !isCommandFinished(rest, request.getTag()) && !isServerEndCommunication(rest, request.getActualCommand()));
    }

    private boolean isContinuationResponse(final String line) {
        // "+" alone or "+ text" counts; "+OK" does not.
        return line.equals("+") || line.startsWith("+ ");
    }

    private boolean isCommandFinished(final String line, final Tag expectedTag) {
        // The tag must be followed by a space and is compared ignoring case: tag "a1" matches "A1
        // OK done" but not "a10 OK".
        final String tag = expectedTag.asString() + ' ';
        return line.length() >= tag.length() && line.substring(0, tag.length()).equalsIgnoreCase(tag);
    }

    private boolean isServerEndCommunication(final String line, final ImapCommand expectedCommand) {
        // funny: in case of a logout the server actually says BYE
        if (ImapConstants.LOGOUT_COMMAND.getName().equalsIgnoreCase(expectedCommand.getName())) {
            return false;
        }

        // For every command other than LOGOUT, an untagged BYE in any letter case ends the
        // response.
        return line.length() >= SERVER_BYE.length()
                && line.substring(0, SERVER_BYE.length()).equalsIgnoreCase(SERVER_BYE);
    }

}
