/*
 * Runs the SMTP proxy end to end. Once per class, a PKCS12 store with three S/MIME identities is
 * written to the temp directory. start() then builds the handler chain from the XML configuration
 * and binds a NettyServer on an ephemeral loopback port, and each client session there opens its
 * own connection to the upstream port that the supplier gives at that moment. Tests speak raw SMTP
 * through Client and check what the upstream received. The count assertions rely on GreenMail's
 * store being empty when each test begins. Each start() replaces the static service, but every
 * instance reads the same own.p12, so whichever service is current can decrypt.
 */
package net.brilara.uptrust.proxy.smtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.function.IntSupplier;

import net.brilara.cryptography.security.SmimeCertificateBuilder;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.Extension;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.KeyUsage;
import net.brilara.uptrust.proxy.base.handler.outgoing.OutgoingMailHandlerBuilder;
import net.brilara.uptrust.proxy.base.proxy.ETransportSecurity;
import net.brilara.uptrust.proxy.smtp.handler.AuthProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.DataProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.EhloProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.HeloProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.MailProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.NoopProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.ProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.QuitProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.RcptProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.RsetProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.WelcomeProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.dispatcher.ProxyCommandDispatcher;
import net.brilara.uptrust.proxy.smtp.proxy.IProxySmtpSession;
import net.brilara.uptrust.proxy.smtp.proxy.ProxySmtpSession;
import net.brilara.uptrust.proxy.smtp.proxy.SmtpProxyConfiguration.SmtpProxyConfigurationBuilder;
import net.brilara.uptrust.proxy.smtp.proxy.SmtpProxyFactory;
import net.brilara.uptrust.service.IUptrustService;
import net.brilara.uptrust.service.SessionFactory;
import net.brilara.uptrust.service.UptrustService;
import net.brilara.uptrust.service.license.ILicenseService;

import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.james.protocols.api.ProtocolSession;
import org.apache.james.protocols.api.ProtocolTransport;
import org.apache.james.protocols.api.handler.DisconnectHandler;
import org.apache.james.protocols.api.handler.ProtocolHandlerChainImpl;
import org.apache.james.protocols.netty.NettyServer;
import org.apache.james.protocols.smtp.SMTPConfigurationImpl;
import org.apache.james.protocols.smtp.SMTPProtocol;
import org.jboss.netty.util.HashedWheelTimer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SMTP proxy handler chain on a NettyServer on loopback, relaying to GreenMail. No licence is valid, so
 * DATA takes the unprotected path of OutgoingMailHandler, except in {@link Protected}.
 */
class SmtpProxyTest {
	/**
	 * GreenMail listens on a free port on 127.0.0.1. Its one configured user, bob with password
	 * secret, is what the AUTH test logs in as.
	 */
	@RegisterExtension
	static final GreenMailExtension UPSTREAM = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort())
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("bob@example.org", "bob", "secret"));

	/**
	 * The first %s is the temp directory holding own.p12 and the second is the protection failure
	 * behaviour. example.org is the gateway domain, which gives the SRS rewrite its domain.
	 * Fallback keys are disabled, so a recipient with no usable key gets no encrypted copy.
	 */
	private static final String CONFIG = """
			<uptrust><domainlist><domain gateway="true">example.org</domain></domainlist>
			  <keyManagement><fallbackkeys enabled="false"/><keysources><keysource><id>own</id><type>keystore</type>
			    <cryptography>SMIME</cryptography><confidentiality>PRIVATE</confidentiality>
			    <config><file>%s/own.p12</file><type>PKCS12</type><password>secret</password></config></keysource></keysources></keyManagement>
			  <outgoingMail><protectionFailureBehaviour>%s</protectionFailureBehaviour></outgoingMail></uptrust>""";
	/**
	 * The body holds 8bit UTF-8 text and a dot-stuffed line. The receiving side removes one
	 * leading dot, so the tests expect ".leading dot".
	 */
	private static final String BODY = "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n"
			+ "Grüße\r\n..leading dot\r\n";

	@TempDir
	static Path dir;
	private static IUptrustService service;
	private static NettyServer proxy;

	/** alice's and bob's keys; erin's certificate allows signing only. */
	@BeforeAll
	static void startProxy() throws Exception {
		final KeyStore own = KeyStore.getInstance("PKCS12");
		// Loading with null initialises an empty store, which is needed before setKeyEntry.
		own.load(null, null);
		for (final String email : List.of("alice@example.org", "bob@example.org", "erin@outside.test")) {
			final KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			final SmimeCertificateBuilder cert = SmimeCertificateBuilder.get().email(email);
			// erin's certificate gets a critical keyUsage of digitalSignature only, so it cannot
			// serve for encryption and erin is expected to get a signed message in
			// mixedRecipientsEachGetTheirMessage.
			if (email.startsWith("erin")) {
				cert.addExtension(new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature).getEncoded()));
			}
			// Each entry's alias is the address, and its password "secret" matches the password in
			// CONFIG.
			own.setKeyEntry(email, pair.getPrivate(), "secret".toCharArray(), new Certificate[] { cert.build(pair.getPublic(), pair.getPrivate()) });
		}
		try (OutputStream out = Files.newOutputStream(dir.resolve("own.p12"))) {
			own.store(out, "secret".toCharArray());
		}
		// This is the shared server: CONTINUE and no licence. The lambda is evaluated per session,
		// so it reads GreenMail's port after the extension has started it.
		proxy = start("CONTINUE", false, () -> UPSTREAM.getSmtp().getPort());
	}

	@AfterAll
	static void stopProxy() {
		proxy.unbind();
	}

	@Test
	void relaysGreetingAndSessionCommands() throws Exception {
		try (Client c = new Client(proxy)) {
			// The upstream's greeting is passed through unchanged.
			assertTrue(c.reply().matches("220 .*GreenMail.*\n"));
			final String ehlo = c.cmd("EHLO client.example");
			// The EHLO reply is multi-line; it must advertise AUTH PLAIN LOGIN and must not list
			// STARTTLS.
			assertTrue(ehlo.startsWith("250-") && ehlo.contains("250-AUTH PLAIN LOGIN") && !ehlo.contains("STARTTLS"), ehlo);
			assertTrue(c.cmd("HELO client.example").startsWith("250 "));
			assertEquals("250 Is that all?\n", c.cmd("NOOP"));
			assertTrue(c.cmd("MAIL FROM:<alice@remote.example>").startsWith("250 "));
			assertEquals("250 OK\n", c.cmd("RSET"));
			// RSET cleared the sender, so DATA is refused with 503.
			assertTrue(c.cmd("DATA").startsWith("503 5.5.0 No sender"));
			// VRFY has no handler of its own: forwarded, the upstream answers
			assertTrue(c.cmd("VRFY bob").startsWith("252 "));
			assertTrue(c.cmd("QUIT").startsWith("221 "));
			// After QUIT the connection is closed and readLine returns null.
			assertNull(c.in.readLine());
		}
	}

	@Test
	void authPlainAndLoginAreRelayedAndAllowRelaying() throws Exception {
		// Each array holds the lines of one AUTH exchange. Every line but the last must get a 334
		// continuation and the last must get 235. PLAIN sends its response inline as empty
		// authzid, user and password separated by NULs, so its loop runs zero times.
		for (final String[] auth : List.of(new String[] { "AUTH PLAIN " + b64("\0bob\0secret") },
				new String[] { "AUTH LOGIN", b64("bob"), b64("secret") })) {
			try (Client c = new Client(proxy)) {
				c.reply();
				c.cmd("EHLO client.example");
				for (int i = 0; i < auth.length - 1; i++) {
					assertTrue(c.cmd(auth[i]).startsWith("334 "));
				}
				assertTrue(c.cmd(auth[auth.length - 1]).startsWith("235 "));
				// After 235 a recipient outside the gateway domain is accepted.
				assertTrue(c.mail("alice@example.org", "carol@remote.example").startsWith("250 "));
			}
		}
		// outbound after 235: the sender is passed on without SRS
		assertEquals(2, UPSTREAM.getReceivedMessages().length);
		for (final MimeMessage m : UPSTREAM.getReceivedMessages()) {
			assertEquals("<alice@example.org>", m.getHeader("Return-Path")[0]);
		}
	}

	@Test
	void inboundMailIsSrsRewrittenAndDeliveredUnprotected() throws Exception {
		try (Client c = new Client(proxy)) {
			c.reply();
			c.cmd("EHLO client.example");
			// One local recipient and one remote one go through a single transaction; GreenMail
			// stores a copy per envelope recipient.
			assertTrue(c.mail("alice@remote.example", "bob@example.org", "dave@example.net").startsWith("250 "));
		}
		final MimeMessage[] received = UPSTREAM.getReceivedMessages();
		assertEquals(2, received.length); // one per envelope recipient
		final String returnPath = received[0].getHeader("Return-Path")[0];
		// The pattern asks for SRS0, six word or dash characters, one word token, then the
		// original domain and local part, all at example.org.
		assertTrue(returnPath.matches("<SRS0=[\\w-]{6}=\\w+=remote\\.example=alice@example\\.org>"), returnPath);
		// The stuffed line arrives with one dot removed.
		assertEquals("Grüße\r\n.leading dot", received[0].getContent());
	}

	@Test
	void abortRefusesUnprotectedMail() throws Exception {
		// This server uses ABORT with no licence. Since nothing can be protected, the reply to the
		// final dot is 554 and nothing reaches the upstream, as the count at the end checks.
		final NettyServer abort = start("ABORT", false, () -> UPSTREAM.getSmtp().getPort());
		try (Client c = new Client(abort)) {
			c.reply();
			c.cmd("EHLO client.example");
			final String reply = c.mail("alice@remote.example", "bob@example.org");
			assertTrue(reply.startsWith("554 5.7.1 Rejected by policy due to encryption failure for recipient(s): bob@example.org"), reply);
		} finally {
			abort.unbind();
		}
		assertEquals(0, UPSTREAM.getReceivedMessages().length);
	}

	@Test
	void upstreamDownGives554() throws Exception {
		final int closedPort;
		// The socket is bound to get a free port and then closed at once, so nothing listens there
		// when the proxy connects.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		final NettyServer down = start("CONTINUE", false, () -> closedPort);
		try (Client c = new Client(down)) {
			// With the upstream unreachable, the proxy answers the greeting itself with 554 and
			// closes the connection.
			assertTrue(c.reply().startsWith("554 "));
			assertNull(c.in.readLine());
		} finally {
			down.unbind();
		}
	}

	/** GreenMail refuses RCPT after MAIL FROM:<>, so a bounce goes to an upstream that accepts all. */
	@Test
	void bounceWithNullSenderIsRelayed() throws Exception {
		// The try block closes the fake's server socket after the test; the fake serves only this
		// one connection.
		try (ServerSocket upstream = fakeUpstream()) {
			final NettyServer fake = start("CONTINUE", false, upstream::getLocalPort);
			try (Client c = new Client(fake)) {
				c.reply();
				c.cmd("EHLO client.example");
				// mail("") sends MAIL FROM:<>, and the fake answers 250 OK to the final dot.
				assertEquals("250 OK\n", c.mail("", "bob@example.org"));
			} finally {
				fake.unbind();
			}
		}
	}

	/** Outgoing protection (SMIME_PREFERRED, CONTINUE) behind the licence check. */
	@Nested
	class Protected {
		/**
		 * This server is started with licensed set to true, so the outgoing handler gets VALID and
		 * applies protection.
		 */
		private static NettyServer licensed;

		@BeforeAll
		static void startLicensed() throws Exception {
			licensed = start("CONTINUE", true, () -> UPSTREAM.getSmtp().getPort());
		}

		@AfterAll
		static void stopLicensed() {
			licensed.unbind();
		}

		@Test
		void mailToRecipientWithKeyArrivesEncrypted() throws Exception {
			try (Client c = new Client(licensed)) {
				c.reply();
				// No EHLO is sent here; MAIL follows the greeting directly.
				assertTrue(c.mail("alice@example.org", "bob@example.org").startsWith("250 "));
			}
			final MimeMessage received = UPSTREAM.getReceivedMessages()[0];
			// The recipient has a key in own.p12, so the message arrives as S/MIME enveloped data.
			assertTrue(received.isMimeType("application/pkcs7-mime") && received.getContentType().contains("smime-type=enveloped-data"));
			// A null exception in the result means the decryption succeeded (ServiceResult reports
			// SUCCESS).
			assertNull(service.getDecryptionService().decrypt(received).getException());
			assertEquals("Grüße\r\n.leading dot", ((MimeMultipart) received.getContent()).getBodyPart(0).getContent());
		}

		@Test
		void mixedRecipientsEachGetTheirMessage() throws Exception {
			try (Client c = new Client(licensed)) {
				c.reply();
				// bob has an encryption key. dave has none, and erin's certificate is
				// signing-only, so both of them are expected to receive signed rather than
				// encrypted copies.
				assertTrue(c.mail("alice@example.org", "bob@example.org", "dave@outside.test", "erin@outside.test").startsWith("250 "));
			}
			assertTrue(type("bob@example.org").startsWith("application/pkcs7-mime"));
			assertTrue(type("dave@outside.test").startsWith("multipart/signed"));
			assertTrue(type("erin@outside.test").startsWith("multipart/signed"));
		}

		@Test
		void nextTransactionGoesToItsOwnRecipientsOnly() throws Exception {
			try (Client c = new Client(licensed)) {
				c.reply();
				// Two transactions run on one connection. The 2 + 1 = 3 messages, with frank's
				// mailbox holding exactly one, show that the second transaction reached frank
				// alone.
				assertTrue(c.mail("alice@example.org", "bob@example.org", "dave@outside.test").startsWith("250 "));
				assertTrue(c.mail("alice@example.org", "frank@outside.test").startsWith("250 "));
			}
			assertEquals(3, UPSTREAM.getReceivedMessages().length);
			assertTrue(type("frank@outside.test").startsWith("multipart/signed"));
		}

		/** The content type of the one message in the recipient's mailbox. */
		private static String type(final String recipient) throws Exception {
			// The recipient's inbox is read through GreenMail's IMAP host manager; the assertion
			// fails unless it holds exactly one message.
			final List<StoredMessage> received = UPSTREAM.getManagers().getImapHostManager()
					.getInbox(UPSTREAM.getUserManager().getUserByEmail(recipient)).getMessages();
			assertEquals(1, received.size(), recipient);
			return received.get(0).getMimeMessage().getContentType();
		}
	}

	/**
	 * The chain as the gateway wires it, with the outgoing mail handler built from the XML configuration; if
	 * licensed, the handler is handed a licence service answering valid.
	 */
	private static NettyServer start(final String failureBehaviour, final boolean licensed, final IntSupplier upstreamPort)
			throws Exception {
		final XMLConfiguration config = new XMLConfiguration();
		// The template is filled with the temp directory and the requested failure behaviour.
		new FileHandler(config).load(new StringReader(CONFIG.formatted(dir, failureBehaviour)));
		final Session session = SessionFactory.createSession();
		service = new UptrustService(config, new ProductInformation("Uptrust", "test"), session);
		// Without a licence the handler gets the service's own licence service; for this
		// configuration the class comment treats that as not valid.
		final DataProxyHandler data = new DataProxyHandler(session, OutgoingMailHandlerBuilder.from(config.configurationAt("outgoingMail"))
				.checkLicenseWith(licensed ? VALID : service.getLicenseService()).encryptWith(service.getEncryptionService())
				.signWith(service.getSigningService()).validateDkimWith(service.getDkimService())
				.validateSpfWith(service.getSpfService()).resolveKeysWith(service.getKeyService())
				.detectCrypto(service::determineCryptography).detectEncryption(service.getDecryptionService()::isEncrypted)
				.checkFallbackKey(service::checkFallbackKey).build());
		final ProtocolHandlerChainImpl chain = new ProtocolHandlerChainImpl();
		// Order matters: the dispatcher comes first and the per-command handlers follow. The
		// closing DisconnectHandler closes the session's upstream connection when the client goes
		// away.
		chain.addAll(List.of(new ProxyCommandDispatcher(), new WelcomeProxyHandler(), new EhloProxyHandler(), new HeloProxyHandler(),
				new AuthProxyHandler(), new MailProxyHandler(service), new RcptProxyHandler(), data, new RsetProxyHandler(),
				new NoopProxyHandler(), new QuitProxyHandler(), new ProxyHandler(),
				(DisconnectHandler<IProxySmtpSession>) s -> s.getProxy().close()));
		// This must follow addAll, so that extensible handlers are wired to every handler already
		// in the chain.
		chain.wireExtensibleHandlers();
		final SMTPConfigurationImpl smtpConfig = new SMTPConfigurationImpl();
		// newSession is overridden so that each client connection gets a ProxySmtpSession with a
		// fresh plain connection to the upstream. Calling the port supplier here lets the
		// closed-port and fake-upstream tests pick their target.
		final NettyServer server = new NettyServer.Factory(new HashedWheelTimer()).protocol(new SMTPProtocol(chain, smtpConfig) {
			@Override
			public ProtocolSession newSession(final ProtocolTransport transport) {
				final ProxySmtpSession s = new ProxySmtpSession(transport, smtpConfig);
				s.setProxy(SmtpProxyFactory.create(SmtpProxyConfigurationBuilder.builder().host("127.0.0.1")
						.port(upstreamPort.getAsInt()).transportSecurity(ETransportSecurity.NONE).build()));
				return s;
			}
		}).build();
		// Port 0 takes an ephemeral port; Client reads the real one from getListenAddresses.
		server.setListenAddresses(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		server.bind();
		return server;
	}

	/** An upstream for one connection: DATA gets 354 and then 250 after the dot, every other command 250. */
	private static ServerSocket fakeUpstream() throws IOException {
		// The backlog is 1 and the thread accepts one connection only.
		final ServerSocket upstream = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = upstream.accept()) {
				// ISO-8859-1 maps every byte to a character, so the 8bit UTF-8 body never fails to
				// decode.
				final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				final OutputStream out = s.getOutputStream();
				out.write("220 fake\r\n".getBytes(StandardCharsets.US_ASCII));
				String line;
				while ((line = in.readLine()) != null) {
					// After DATA the fake sends 354 and skips lines until a lone dot or end of
					// stream. It then falls through to the same 250 that every other command, QUIT
					// included, receives.
					if (line.equals("DATA")) {
						out.write("354 go on\r\n".getBytes(StandardCharsets.US_ASCII));
						do {
							line = in.readLine();
						} while (line != null && !line.equals("."));
					}
					out.write("250 OK\r\n".getBytes(StandardCharsets.US_ASCII));
				}
			} catch (final IOException e) {
				// the proxy has gone
			}
		}).start();
		return upstream;
	}

	/**
	 * VALID reports licensed, unexpired and signed, with no expiry date.
	 */
	private static final ILicenseService VALID = new ILicenseService() {
		@Override
		public boolean isLicensed() {
			return true;
		}

		@Override
		public boolean isExpired() {
			return false;
		}

		@Override
		public boolean isSigned() {
			return true;
		}

		@Override
		public Optional<ZonedDateTime> getExpiryDate() {
			return Optional.empty();
		}
	};

	/**
	 * The text is encoded as UTF-8 before Base64, as the AUTH lines need.
	 */
	private static String b64(final String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static final class Client implements AutoCloseable {
		private final Socket socket;
		private final BufferedReader in;
		private final OutputStream out;

		Client(final NettyServer server) throws IOException {
			// The client connects to the first listen address of the server.
			socket = new Socket(InetAddress.getLoopbackAddress(), server.getListenAddresses().get(0).getPort());
			// The 20 second read timeout makes a missing reply fail the test instead of blocking
			// it.
			socket.setSoTimeout(20000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = socket.getOutputStream();
		}

		/** One reply, its lines ended by \n. */
		String reply() throws IOException {
			final StringBuilder reply = new StringBuilder();
			String line;
			do {
				line = in.readLine();
				reply.append(line).append('\n');
			} while (line != null && line.length() > 3 && line.charAt(3) == '-');
			return reply.toString();
		}

		String cmd(final String line) throws IOException {
			out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			return reply();
		}

		/** MAIL, RCPT per recipient, DATA with the test body; the reply to the final dot. */
		String mail(final String from, final String... to) throws IOException {
			assertTrue(cmd("MAIL FROM:<" + from + ">").startsWith("250 "));
			for (final String recipient : to) {
				assertTrue(cmd("RCPT TO:<" + recipient + ">").startsWith("250 "));
			}
			assertTrue(cmd("DATA").startsWith("354 "));
			// BODY starts with its own header lines, so the header block ends at BODY's blank
			// line. The final "." gets its CRLF from cmd and ends the data.
			return cmd("From: " + from + "\r\nTo: " + to[0] + "\r\nSubject: test\r\n" + BODY + ".");
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
