/*
 * Runs the gateway end to end against GreenMail, which plays the upstream SMTP and IMAP servers on
 * dynamic ports. Each test writes the four configuration files into a temporary working directory.
 * The first test checks the health endpoint, sends a message through the SMTP proxy and reads it
 * back through the IMAP proxy. The second checks that malformed uptrust.xml stops start() with a
 * message naming the file.
 */
package net.brilara.uptrust.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class GatewayTest {
	/**
	 * Dynamic ports keep GreenMail clear of ports in use; writeConf points the proxies at
	 * whichever ports it got.
	 */
	@RegisterExtension
	static GreenMailExtension upstream = new GreenMailExtension(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));

	@TempDir
	Path dir;

	@Test
	void relaysMailAndServesHealthCheck() throws Exception {
		// This account is what the IMAP login through the proxy uses later.
		upstream.setUser("bob@example.org", "bob", "secret");
		// Each port is taken by opening and closing a socket, and then handed to the gateway
		// through the configuration.
		final int smtp = freePort(), imap = freePort(), health = freePort();
		writeConf(smtp, imap, health, """
				<uptrust><domainlist><domain gateway="true">example.org</domain></domainlist>
				<keyManagement><fallbackkeys enabled="false"/></keyManagement></uptrust>""");
		final Gateway gateway = new Gateway(dir);
		gateway.start();
		// The finally block unbinds every listener even when an assertion fails.
		try {
			final HttpResponse<String> check = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
					URI.create("http://127.0.0.1:" + health + "/healthcheck/checks/Guice%20application%20lifecycle")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, check.statusCode());

			final Session session = Session.getInstance(new Properties());
			final MimeMessage msg = new MimeMessage(session);
			msg.setFrom("alice@example.org");
			msg.setRecipients(Message.RecipientType.TO, "bob@example.org");
			msg.setSubject("through the gateway");
			msg.setText("Hello Bob");
			final Transport transport = session.getTransport("smtp");
			transport.connect("127.0.0.1", smtp, null, null);
			transport.sendMessage(msg, new InternetAddress[] { new InternetAddress("bob@example.org") });
			transport.close();
			// Waits up to 5000 ms for one message to reach the upstream server.
			assertTrue(upstream.waitForIncomingEmail(5000, 1));

			final Store store = session.getStore("imap");
			store.connect("127.0.0.1", imap, "bob", "secret");
			final Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			assertEquals("through the gateway", inbox.getMessage(1).getSubject());
			// Checked with startsWith, as the relayed body may carry a trailing line break.
			assertTrue(((String) inbox.getMessage(1).getContent()).startsWith("Hello Bob"));
			store.close();
		} finally {
			gateway.stop();
		}
	}

	@Test
	void badConfigurationStopsTheStart() throws Exception {
		// The closing tag does not match its opening tag, so parsing uptrust.xml fails.
		writeConf(freePort(), freePort(), freePort(), "<uptrust><enabled>true</unclosed>");
		final Exception e = assertThrows(Exception.class, () -> new Gateway(dir).start());
		// String.valueOf keeps the check from failing on a null message.
		assertTrue(String.valueOf(e.getMessage()).contains("uptrust.xml"), e.getMessage());
	}

	private void writeConf(final int smtp, final int imap, final int health, final String uptrust) throws Exception {
		final Path conf = Files.createDirectories(dir.resolve("conf"));
		Files.writeString(conf.resolve("uptrust.xml"), uptrust);
		// One enabled SMTP entry relays to GreenMail with proxyFor tls "disabled", which maps to
		// no transport security.
		Files.writeString(conf.resolve("smtpserver.xml"), "<smtpservers><smtpserver enabled=\"true\"><bind>127.0.0.1:" + smtp
				+ "</bind><authorizedAddresses>127.0.0.0/8</authorizedAddresses><proxyFor><host>127.0.0.1</host><port>"
				+ upstream.getSmtp().getPort() + "</port><tls>disabled</tls></proxyFor></smtpserver></smtpservers>");
		Files.writeString(conf.resolve("imapserver.xml"), "<imapservers><imapserver enabled=\"true\"><bind>127.0.0.1:" + imap
				+ "</bind><proxyFor><host>127.0.0.1</host><port>" + upstream.getImap().getPort()
				+ "</port><tls>disabled</tls></proxyFor></imapserver></imapservers>");
		Files.writeString(conf.resolve("webadmin.properties"), "enabled=true\nhost=127.0.0.1\nport=" + health + "\n");
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
