/*
 * Drives the proxy over real sockets with a small line client, checking IMAP replies and what
 * GreenMail stored. Before each test, deliver() puts one plain message into user's mailbox. Each
 * test builds one or more proxies through client(), and stop() shuts every proxy in servers down
 * afterwards. Two tests put scripted() in GreenMail's place: a one-connection thread that sends
 * fixed replies and reports the lines it got, to show exactly what the proxy forwards. Client
 * reads the greeting on connect and collects lines up to a tagged one; since readLine drops CRLF
 * and until appends \n, the assertions expect \n line ends.
 */
package net.brilara.uptrust.proxy.imap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.version.ProductInformation;
import net.brilara.uptrust.proxy.base.proxy.ETransportSecurity;
import net.brilara.uptrust.proxy.imap.proxy.ImapProxyConfiguration.ImapProxyConfigurationBuilder;
import net.brilara.uptrust.service.IUptrustService;
import net.brilara.uptrust.service.SessionFactory;
import net.brilara.uptrust.service.UptrustService;

import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.io.FileHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The IMAP proxy with the factories' chains in front of a GreenMail IMAP server on loopback. No
 * licence is configured, so protection stays off behind the licence check.
 */
class ProxyImapServerTest {

    /**
     * GreenMail on a free IMAP port; tests read it back through getImap().getPort().
     */
    @RegisterExtension
    static final GreenMailExtension GREEN_MAIL = new GreenMailExtension(ServerSetupTest.IMAP.dynamicPort());

    /**
     * Keeps every proxy a test starts, some tests start two, so stop() can close them all.
     */
    private final List<ProxyImapServer> servers = new ArrayList<>();

    /**
     * Runs before each test, so message 1 is always this plain mail and mails delivered in a test
     * come after it.
     */
    @BeforeEach
    void deliver() throws Exception {
        final MimeMessage message = new MimeMessage(SessionFactory.createSession());
        message.setFrom("sender@example.org");
        message.setRecipients(Message.RecipientType.TO, "user@example.org");
        message.setSubject("Hello");
        // The trailing CRLF gives the body 17 bytes: 15 for the text, 2 for CRLF. The {17}
        // literals in the FETCH tests count these.
        message.setText("Plain body text\r\n");
        GREEN_MAIL.setUser("user@example.org", "user", "secret").deliver(message);
    }

    @AfterEach
    void stop() {
        servers.forEach(ProxyImapServer::stop);
    }

    private static IUptrustService service(boolean enabled) throws Exception {
        final XMLConfiguration config = new XMLConfiguration();
        // enabled switches the proxy's chain on or off; no keysources or licence are configured.
        new FileHandler(config).load(new StringReader("<uptrust><enabled>" + enabled + "</enabled>"
                + "<domainlist><domain gateway=\"true\">example.org</domain></domainlist>"
                + "<keyManagement><fallbackkeys enabled=\"false\"/></keyManagement></uptrust>"));
        return new UptrustService(config, new ProductInformation("Uptrust", "test"),
                SessionFactory.createSession());
    }

    private Client client(boolean enabled, int upstreamPort, SSLContext tls, boolean enforce) throws Exception {
        // tls is the context the proxy offers its own clients, and enforce makes it refuse LOGIN
        // before TLS, as capabilityFiltering shows. The upstream leg is plain in every test here.
        final ProxyImapServer server = new ProxyImapServer(service(enabled), new InetSocketAddress("127.0.0.1", 0),
                ImapProxyConfigurationBuilder.builder().host("127.0.0.1").port(upstreamPort)
                        .transportSecurity(ETransportSecurity.NONE).build(),
                tls, false, enforce, null);
        server.start();
        servers.add(server);
        return new Client(server.getAddress());
    }

    private Client client() throws Exception {
        // Enabled chain, GreenMail upstream, no TLS offered to clients, nothing enforced.
        return client(true, GREEN_MAIL.getImap().getPort(), null, false);
    }

    private Client loggedIn(boolean enabled) throws Exception {
        final Client client = client(enabled, GREEN_MAIL.getImap().getPort(), null, false);
        // Checks the LOGIN here, so each test that uses this starts authenticated.
        assertTrue(client.command("a0", "LOGIN user secret").contains("a0 OK"));
        return client;
    }

    @Test
    void loginAndAuthenticatePlain() throws Exception {
        try (Client client = client()) {
            assertTrue(client.greeting.startsWith("* OK"));
            assertTrue(client.command("a1", "LOGIN user secret").contains("a1 OK"));
        }
        // GreenMail takes only XOAUTH2, so a scripted mail server answers AUTHENTICATE PLAIN.
        final String token = Base64.getEncoder().encodeToString("\0user\0secret".getBytes(StandardCharsets.US_ASCII));
        final CompletableFuture<List<String>> received = new CompletableFuture<>();
        // Backlog 1 on loopback: the scripted thread takes the proxy's one upstream connection. It
        // greets, answers "+ " to the AUTHENTICATE line and the tagged OK to the token line.
        try (ServerSocket upstream = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Client client = client(true, scripted(upstream, "* OK ready", received, "+ ", "a1 OK AUTHENTICATE completed"), null, false)) {
            client.send("a1 AUTHENTICATE PLAIN\r\n");
            // The proxy relays the continuation. readLine drops the CRLF, so only "+ " and the
            // newline that until appends are left.
            assertEquals("+ \n", client.until("+"));
            client.send(token + "\r\n");
            assertTrue(client.until("a1 ").startsWith("a1 OK"));
            // Upstream must have seen the command and then the token unchanged, one per line; the
            // 10-second bound stops a stuck proxy from hanging the test.
            assertEquals(List.of("a1 AUTHENTICATE PLAIN", token), received.get(10, TimeUnit.SECONDS));
        }
    }

    /** Greets, then answers each line it reads with the next reply; completes with the lines read. */
    private static int scripted(ServerSocket upstream, String greeting, CompletableFuture<List<String>> received,
            String... replies) {
        // Its own thread, so the test can connect through the proxy while accept blocks; the port
        // is returned before any connection is made.
        new Thread(() -> {
            try (Socket socket = upstream.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII))) {
                final OutputStream out = socket.getOutputStream();
                out.write((greeting + "\r\n").getBytes(StandardCharsets.US_ASCII));
                final List<String> lines = new ArrayList<>();
                // One reply per line read, so the number of replies sets how many lines are
                // awaited. A line is null if the peer closed first.
                for (String reply : replies) {
                    lines.add(in.readLine());
                    out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
                }
                received.complete(lines);
            } catch (IOException e) {
                // Completing exceptionally makes received.get fail instead of waiting for its
                // timeout.
                received.completeExceptionally(e);
            }
        }).start();
        return upstream.getLocalPort();
    }

    /** With STARTTLS configured, a mail server whose greeting allows none is not used in plain. */
    @Test
    void startTlsThatCannotStartLeavesTheMailServerUnused() throws Exception {
        try (ServerSocket upstream = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final ProxyImapServer server = new ProxyImapServer(service(true), new InetSocketAddress("127.0.0.1", 0),
                    ImapProxyConfigurationBuilder.builder().host("127.0.0.1")
                            .port(scripted(upstream, "* PREAUTH ready", new CompletableFuture<>(), "a1 OK LOGIN completed"))
                            .transportSecurity(ETransportSecurity.START_TLS).build(),
                    null, false, false, null);
            server.start();
            servers.add(server);
            try (Client client = new Client(server.getAddress())) {
                // BAD shows the LOGIN got no upstream OK through the proxy.
                assertTrue(client.command("a1", "LOGIN user secret").startsWith("a1 BAD"));
            }
        }
    }

    @Test
    void capabilityFiltering() throws Exception {
        try (Client client = client()) {
            final String capabilities = client.command("a1", "CAPABILITY");
            assertTrue(capabilities.contains("* CAPABILITY IMAP4rev1"));
            // Without a TLS context the proxy advertises no STARTTLS.
            assertFalse(capabilities.contains("STARTTLS"));
        }
        // STARTTLS offered and enforced: the proxy adds both, and refuses LOGIN before TLS.
        try (Client client = client(true, GREEN_MAIL.getImap().getPort(), SSLContext.getDefault(), true)) {
            final String capabilities = client.command("a1", "CAPABILITY");
            // The leading space and the order check that both words are added together at the end
            // of the list.
            assertTrue(capabilities.contains(" STARTTLS LOGINDISABLED"), capabilities);
            final String login = client.command("a2", "LOGIN user secret");
            // The refusal is NO with the PRIVACYREQUIRED response code, not BAD.
            assertTrue(login.startsWith("a2 NO") && login.contains("[PRIVACYREQUIRED]"), login);
        }
    }

    @Test
    void selectAndExamine() throws Exception {
        try (Client client = loggedIn(true)) {
            final String select = client.command("a1", "SELECT INBOX");
            // Only the delivered mail exists; SELECT opens the mailbox read-write, EXAMINE
            // read-only.
            assertTrue(select.contains("* 1 EXISTS") && select.contains("a1 OK [READ-WRITE]"), select);
            final String examine = client.command("a2", "EXAMINE INBOX");
            assertTrue(examine.contains("* 1 EXISTS") && examine.contains("a2 OK [READ-ONLY]"), examine);
        }
    }

    @Test
    void fetchHeadersBodySectionsAndBodystructure() throws Exception {
        // A two-part multipart with Latin-1 bytes in the Subject and the first part. It is encoded
        // as ISO-8859-1, so each char is one byte and eightBit.length() is its byte size.
        final String eightBit = "From: sender@example.org\r\nSubject: Gr\u00fc\u00dfe\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain; charset=ISO-8859-1\r\n"
                + "Content-Transfer-Encoding: 8bit\r\n\r\nGr\u00fc\u00dfe\r\n--b\r\nContent-Type: text/plain\r\n\r\nSecond part\r\n--b--\r\n";
        GREEN_MAIL.getUserManager().getUser("user").deliver(new MimeMessage(SessionFactory.createSession(),
                new ByteArrayInputStream(eightBit.getBytes(StandardCharsets.ISO_8859_1))));
        try (Client client = loggedIn(true)) {
            client.command("a1", "SELECT INBOX");
            // Four items in one FETCH on message 1, the single-part mail from deliver().
            final String fetch = client.command("a2",
                    "FETCH 1 (FLAGS BODY.PEEK[HEADER.FIELDS (SUBJECT)] BODY.PEEK[TEXT] BODY.PEEK[1] BODYSTRUCTURE)");
            // {18} is "Subject: Hello" (14) plus its CRLF (2) plus the empty line's CRLF (2).
            assertTrue(fetch.contains("BODY[HEADER.FIELDS (SUBJECT)] {18}\nSubject: Hello\n\n"), fetch);
            assertTrue(fetch.contains("BODY[TEXT] {17}\nPlain body text\n"), fetch);
            // Section 1 of a single-part message is its body, here equal to TEXT.
            assertTrue(fetch.contains("BODY[1] {17}\nPlain body text\n"), fetch);
            // Uppercased so the check holds whatever case the type names come in; the ASCII body
            // is labelled US-ASCII.
            assertTrue(fetch.toUpperCase().contains("BODYSTRUCTURE (\"TEXT\" \"PLAIN\" (\"CHARSET\" \"US-ASCII\")"), fetch);
            assertTrue(fetch.contains("a2 OK"), fetch);
            // 8-bit bytes come through as they are, in the whole message and in a header field.
            final String raw = client.command("a3", "FETCH 2 (BODY.PEEK[] BODY.PEEK[HEADER.FIELDS (SUBJECT)])");
            // The literal's size equals the byte count of the message as built, so no byte was
            // re-encoded.
            assertTrue(raw.contains("BODY[] {" + eightBit.length() + "}\n" + eightBit.replace("\r\n", "\n")), raw);
            assertTrue(raw.contains("}\nSubject: Gr\u00fc\u00dfe\n\n"), raw);
            // A part's MIME header and its body in one FETCH are both answered.
            final String part = client.command("a4", "FETCH 2 (BODY.PEEK[2.MIME] BODY.PEEK[2])");
            // {28} is "Content-Type: text/plain" (24) plus two CRLFs. {11} is "Second part" alone,
            // since the CRLF before the boundary is not part of the body.
            assertTrue(part.contains("BODY[2.MIME] {28}\nContent-Type: text/plain\n\n")
                    && part.contains("BODY[2] {11}\nSecond part"), part);
            // Metadata items only: one answer per message with exactly these items.
            final String meta = client.command("a5", "FETCH 1:2 (UID RFC822.SIZE INTERNALDATE FLAGS)");
            // The regex fixes the item order FLAGS, INTERNALDATE, RFC822.SIZE, UID. It allows no
            // other line before the tagged OK, and requires message 2's RFC822.SIZE to equal
            // eightBit's byte length.
            assertTrue(meta.matches("\\* 1 FETCH \\(FLAGS \\(\\) INTERNALDATE \"[^\"]+\" RFC822.SIZE \\d+ UID 1\\)\n"
                    + "\\* 2 FETCH \\(FLAGS \\(\\) INTERNALDATE \"[^\"]+\" RFC822.SIZE " + eightBit.length() + " UID 2\\)\n"
                    + "a5 OK .*\n"), meta);
        }
    }

    @Test
    void uidFetch() throws Exception {
        try (Client client = loggedIn(true)) {
            client.command("a1", "SELECT INBOX");
            // 1:* as UIDs; each answer must carry UID even though only BODY.PEEK[] was asked for.
            final String fetch = client.command("a2", "UID FETCH 1:* (BODY.PEEK[])");
            assertTrue(fetch.matches("(?s)\\* 1 FETCH \\(.*UID 1.*Subject: Hello.*Plain body text.*a2 OK.*"), fetch);
        }
    }

    @Test
    void bodyLinesLikeRepliesDoNotEndTheFetch() throws Exception {
        // Body lines that begin like a continuation, an untagged BYE and a tagged reply, to show
        // literal contents are passed on and not read as replies.
        final String body = "here is a diff\r\n+ added line\r\n* BYE not really\r\na2 also not the end\r\nend\r\n";
        GREEN_MAIL.getUserManager().getUser("user").deliver(new MimeMessage(SessionFactory.createSession(),
                new ByteArrayInputStream(("Subject: Diff\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1))));
        try (Client client = loggedIn(true)) {
            client.command("a1", "SELECT INBOX");
            client.send("a2 FETCH 2 (BODY.PEEK[] BODY.PEEK[TEXT])\r\n");
            // The "a2 OK" prefix lets the client read past the body's own line beginning "a2 ".
            final String fetch = client.until("a2 OK");
            assertTrue(fetch.contains("Subject: Diff\n\n" + body.replace("\r\n", "\n"))
                    && fetch.contains("BODY[TEXT] {" + body.length() + "}\n" + body.replace("\r\n", "\n")), fetch);
            // A NOOP afterwards shows the connection is still in step, with no lines left over
            // from the FETCH.
            assertTrue(client.command("a3", "NOOP").contains("a3 OK"));
        }
    }

    @Test
    void appendWithLiteral() throws Exception {
        final String message = "From: sender@example.org\r\nTo: user@example.org\r\nSubject: Appended\r\n\r\nAppended body\r\n";
        try (Client client = loggedIn(true)) {
            // message.length() counts chars; the text is ASCII, so it equals the literal's byte
            // count.
            client.send("a1 APPEND INBOX {" + message.length() + "}\r\n");
            assertTrue(client.until("+").startsWith("+"));
            client.send(message + "\r\n");
            assertTrue(client.until("a1 ").contains("a1 OK"));
        }
        // Two messages: the one from deliver() and the appended one at index 1, stored with its
        // subject readable.
        assertEquals(2, GREEN_MAIL.getReceivedMessages().length);
        assertEquals("Appended", GREEN_MAIL.getReceivedMessages()[1].getSubject());
    }

    @Test
    void idleThenDone() throws Exception {
        try (Client client = loggedIn(true)) {
            client.command("a1", "SELECT INBOX");
            // IDLE waits for a continuation; DONE on its own line ends it and brings the tagged
            // OK.
            client.send("a2 IDLE\r\n");
            assertTrue(client.until("+").startsWith("+"));
            client.send("DONE\r\n");
            assertTrue(client.until("a2 ").contains("a2 OK"));
        }
    }

    @Test
    void logoutClosesTheConnection() throws Exception {
        try (Client client = loggedIn(true)) {
            final String logout = client.command("a1", "LOGOUT");
            assertTrue(logout.contains("* BYE") && logout.contains("a1 OK"), logout);
            // After LOGOUT the socket is closed, so readLine hits end of stream and returns null
            // instead of timing out.
            assertNull(client.in.readLine());
        }
    }

    @Test
    void unknownCommandIsPassedThrough() throws Exception {
        try (Client client = loggedIn(true)) {
            // LIST's answer comes from upstream and must reach the client with INBOX and the
            // tagged OK.
            final String list = client.command("a1", "LIST \"\" \"*\"");
            assertTrue(list.contains("* LIST") && list.contains("INBOX") && list.contains("a1 OK"), list);
        }
    }

    @Test
    void upstreamDownGivesBadAndLogout() throws Exception {
        // The socket is bound only to get a free port and is closed at once, so nothing listens
        // there when the proxy connects.
        final int deadPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            deadPort = socket.getLocalPort();
        }
        try (Client client = client(true, deadPort, null, false)) {
            // Even NOOP needs the upstream; the proxy answers BAD and then closes, so the next
            // read returns null.
            assertTrue(client.command("a1", "NOOP").startsWith("a1 BAD"));
            assertNull(client.in.readLine());
        }
    }

    @Test
    void disabledChainPassesCommandsThrough() throws Exception {
        // An 8-bit mail becomes message 2, next to the plain one.
        GREEN_MAIL.getUserManager().getUser("user").deliver(new MimeMessage(SessionFactory.createSession(),
                new ByteArrayInputStream("Subject: 8-bit\r\n\r\nGr\u00fc\u00dfe\r\n".getBytes(StandardCharsets.ISO_8859_1))));
        // With the chain off, commands are still relayed: both bodies come back, the 8-bit one as
        // written.
        try (Client client = loggedIn(false)) {
            client.command("a1", "SELECT INBOX");
            final String fetch = client.command("a2", "FETCH 1:2 (BODY.PEEK[TEXT])");
            assertTrue(fetch.contains("Plain body text") && fetch.contains("Gr\u00fc\u00dfe") && fetch.contains("a2 OK"), fetch);
        }
    }

    /** A line-based IMAP client. */
    static final class Client implements AutoCloseable {
        private final Socket socket;
        private final BufferedReader in;
        private final OutputStream out;
        private final String greeting;

        /**
         * Reads the greeting right away, so it is never mixed into the first command's lines.
         */
        Client(InetSocketAddress address) throws IOException {
            socket = new Socket(address.getAddress(), address.getPort());
            // A 30 s read timeout turns a missing reply into an exception instead of a hang. The
            // reader uses ISO-8859-1, one char per byte, so 8-bit bytes compare exactly with the
            // Latin-1 strings in the tests.
            socket.setSoTimeout(30000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            out = socket.getOutputStream();
            greeting = in.readLine();
        }

        /**
         * Adds no CRLF; callers write their own, which lets a command line and its literal go out
         * separately.
         */
        void send(String text) throws IOException {
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        /** The lines up to and including the first one starting with the prefix, each ended by \n. */
        String until(String prefix) throws IOException {
            final StringBuilder lines = new StringBuilder();
            // Also stops at end of stream and returns what was read, so a closed connection ends
            // the loop without throwing.
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.append(line).append('\n');
                if (line.startsWith(prefix)) {
                    break;
                }
            }
            return lines.toString();
        }

        String command(String tag, String command) throws IOException {
            send(tag + " " + command + "\r\n");
            // The trailing space keeps tag a1 from matching a line that starts with a10.
            return until(tag + " ");
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
