/*
 * Checks the proxy's S/MIME handling end to end: a client speaks IMAP to the proxy, the proxy
 * speaks to GreenMail, and the assertions then read what GreenMail stored. keys() runs once and
 * writes the key files into the shared temp directory that service() points its configuration at,
 * so it must finish before any service is built. Each test fills bob's mailbox with deliver(),
 * logs in through bob(onAccessEncryption), and stop() shuts that proxy down after the test. The
 * tests cover decryption on FETCH, encryption on APPEND, and encryption on SELECT when
 * onAccessEncryption is on.
 */
package net.brilara.uptrust.proxy.imap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.security.SmimeCertificateBuilder;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.uptrust.proxy.base.proxy.ETransportSecurity;
import net.brilara.uptrust.proxy.imap.proxy.ImapProxyConfiguration.ImapProxyConfigurationBuilder;
import net.brilara.uptrust.service.SessionFactory;
import net.brilara.uptrust.service.UptrustService;
import net.brilara.uptrust.service.license.ILicenseService;

import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.io.FileHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Protection jobs of the IMAP proxy in front of a GreenMail IMAP server on loopback, behind the
 * licence check: the test's service answers with a licence service that says valid. The gateway
 * holds bob's S/MIME key (PKCS12) and alice's and bob's certificates (P7B).
 */
class ImapProtectionTest {

    /**
     * dynamicPort lets GreenMail take a free port; the proxy reads it back through
     * getImap().getPort().
     */
    @RegisterExtension
    static final GreenMailExtension GREEN_MAIL = new GreenMailExtension(ServerSetupTest.IMAP.dynamicPort());

    @TempDir
    static Path dir;

    /**
     * Set by bob(); stays null in a test that never logs in, which stop() checks.
     */
    private ProxyImapServer server;

    @BeforeAll
    static void keys() throws Exception {
        // 2048-bit RSA pairs. Only bob's private key is stored; alice's pair is made just to sign
        // her certificate and is then dropped.
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair bob = generator.generateKeyPair();
        final X509Certificate bobCert = certificate(bob, "bob@example.org");
        // load(null, null) initializes an empty PKCS12 store, which is needed before setKeyEntry
        // can be called.
        final KeyStore own = KeyStore.getInstance("PKCS12");
        own.load(null, null);
        // The alias is bob's address, and the entry password matches the store password that the
        // config's keysource gives.
        own.setKeyEntry("bob@example.org", bob.getPrivate(), "secret".toCharArray(), new X509Certificate[] { bobCert });
        try (OutputStream out = Files.newOutputStream(dir.resolve("own.p12"))) {
            own.store(out, "secret".toCharArray());
        }
        // A PKCS7-encoded cert path of bob's and alice's certificates, read by the PUBLIC
        // keysource.
        Files.write(dir.resolve("certs.p7b"), CertificateFactory.getInstance("X.509").generateCertPath(
                List.of(bobCert, certificate(generator.generateKeyPair(), "alice@example.org"))).getEncoded("PKCS7"));
    }

    private static X509Certificate certificate(KeyPair keyPair, String email) throws Exception {
        return SmimeCertificateBuilder.get().email(email).build(keyPair.getPublic(), keyPair.getPrivate());
    }

    /** The gateway's service with incomingMail's onAccessEncryption as given; its licence service answers valid. */
    private static UptrustService service(boolean onAccessEncryption) throws Exception {
        final XMLConfiguration config = new XMLConfiguration();
        // %1$s is the temp directory for both key files and %2$b the onAccessEncryption flag.
        // serverSideProtectionHandling is on, and fallback keys are off, so only the two
        // keysources supply keys.
        new FileHandler(config).load(new StringReader("""
                <uptrust><domainlist><domain gateway="true">example.org</domain></domainlist>
                <incomingMail><serverSideProtectionHandling>true</serverSideProtectionHandling>
                  <onAccessEncryption>%2$b</onAccessEncryption></incomingMail>
                <keyManagement><keysources>
                  <keysource><id>own</id><type>keystore</type><cryptography>SMIME</cryptography>
                    <confidentiality>PRIVATE</confidentiality>
                    <config><file>%1$s/own.p12</file><type>PKCS12</type><password>secret</password></config></keysource>
                  <keysource><id>certs</id><type>keystore</type><cryptography>SMIME</cryptography>
                    <confidentiality>PUBLIC</confidentiality>
                    <config><file>%1$s/certs.p7b</file><type>PKCS7</type></config></keysource>
                </keysources><fallbackkeys enabled="false"/></keyManagement></uptrust>
                """.formatted(dir, onAccessEncryption)));
        // The anonymous subclass replaces only getLicenseService; every other service comes from
        // UptrustService as configured.
        return new UptrustService(config, new ProductInformation("Uptrust", "test"),
                SessionFactory.createSession()) {
            @Override
            public ILicenseService getLicenseService() {
                return new ILicenseService() {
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
            }
        };
    }

    private static MimeMessage mail(String text) throws Exception {
        final MimeMessage message = new MimeMessage(SessionFactory.createSession());
        message.setFrom("alice@example.org");
        message.setRecipients(Message.RecipientType.TO, "bob@example.org");
        message.setSubject("Hello");
        // setText makes a single text/plain message; saveChanges brings the headers up to date
        // before the message is encrypted or delivered.
        message.setText(text);
        message.saveChanges();
        return message;
    }

    /** bob's mailbox upstream, holding the given mails. */
    private static void deliver(MimeMessage... messages) {
        // Creates or updates the account; called with no messages, it only makes sure bob can log
        // in.
        final GreenMailUser bob = GREEN_MAIL.setUser("bob@example.org", "bob", "secret");
        for (MimeMessage message : messages) {
            bob.deliver(message);
        }
    }

    /** Logged in as bob through the proxy built from service(onAccessEncryption). */
    private ProxyImapServerTest.Client bob(boolean onAccessEncryption) throws Exception {
        // Port 0 on loopback gives each proxy a free port, read back by getAddress. The upstream
        // leg is plain, to GreenMail's dynamic port.
        server = new ProxyImapServer(service(onAccessEncryption), new InetSocketAddress("127.0.0.1", 0),
                ImapProxyConfigurationBuilder.builder().host("127.0.0.1").port(GREEN_MAIL.getImap().getPort())
                        .transportSecurity(ETransportSecurity.NONE).build(),
                null, false, false, null);
        server.start();
        final ProxyImapServerTest.Client client = new ProxyImapServerTest.Client(server.getAddress());
        // Fails the test at once if LOGIN does not pass through the proxy to GreenMail.
        assertTrue(client.command("a0", "LOGIN bob secret").contains("a0 OK"));
        return client;
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    private static boolean enveloped(MimeMessage message) throws Exception {
        // Looks only at the top-level Content-Type; an S/MIME envelope carries the
        // smime-type=enveloped-data parameter.
        return message.getContentType().contains("smime-type=enveloped-data");
    }

    @Test
    void fetchDecryptsAndDecoratesSmimeMail() throws Exception {
        final MimeMessage encrypted = mail("Secret text");
        // Encrypted before delivery, so GreenMail holds only the enveloped form. A service built
        // with onAccessEncryption false is enough here, since encrypt is called directly.
        service(false).getEncryptionService().encrypt(encrypted, ECryptographyType.SMIME);
        assertTrue(enveloped(encrypted));
        deliver(encrypted);
        try (ProxyImapServerTest.Client client = bob(false)) {
            client.command("a1", "SELECT INBOX");
            // The empty section asks for the whole message and TEXT for its body; both must come
            // back decrypted.
            for (String section : List.of("", "TEXT")) {
                final String fetch = client.command("a2", "FETCH 1 (BODY.PEEK[" + section + "])");
                assertTrue(fetch.contains("BODY[" + section + "] {") && fetch.contains("Secret text"), fetch);
                // An inline data: PNG image must appear in the answer, added to the decrypted
                // mail.
                assertTrue(fetch.contains("<img src=\"data:image/png;base64,"), fetch);
                // No pkcs7-mime type may remain anywhere in the answer, headers included.
                assertFalse(fetch.contains("pkcs7-mime"), fetch);
            }
        }
    }

    @Test
    void appendIsStoredEncrypted() throws Exception {
        // No mails: this only creates bob's account so LOGIN succeeds.
        deliver();
        final String message = "From: alice@example.org\r\nTo: bob@example.org\r\nSubject: Appended\r\n\r\nAppended body\r\n";
        try (ProxyImapServerTest.Client client = bob(false)) {
            // message.length() counts chars; the text is ASCII, so it equals the byte count of the
            // literal.
            client.send("a1 APPEND INBOX {" + message.length() + "}\r\n");
            assertTrue(client.until("+").startsWith("+"));
            // The CRLF after the literal ends the APPEND command line.
            client.send(message + "\r\n");
            assertTrue(client.until("a1 ").contains("a1 OK"));
        }
        // The mailbox started empty, so index 0 is the appended mail, which reached GreenMail
        // enveloped.
        assertTrue(enveloped(GREEN_MAIL.getReceivedMessages()[0]));
    }

    @Test
    void selectWithOnAccessEncryptionStoresPlainMailEncrypted() throws Exception {
        // The 8-bit UTF-8 text checks that the encrypted copy keeps the bytes as they were.
        deliver(new MimeMessage(SessionFactory.createSession(), new ByteArrayInputStream(("From: alice@example.org\r\n"
                + "To: bob@example.org\r\nSubject: Plain\r\nContent-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Transfer-Encoding: 8bit\r\n\r\nGrüße\r\n").getBytes(StandardCharsets.UTF_8))));
        try (ProxyImapServerTest.Client client = bob(true)) {
            // SELECT alone sets off the encryption; no FETCH is sent.
            assertTrue(client.command("a1", "SELECT INBOX").contains("a1 OK"));
        }
        final MimeMessage[] stored = GREEN_MAIL.getReceivedMessages();
        // Exactly one stored mail means the plain original was replaced, not kept next to the
        // encrypted copy.
        assertEquals(1, stored.length);
        assertTrue(enveloped(stored[0]));
        // A fresh service holds bob's private key, so decrypt can open the envelope; a null
        // exception means it did. The text is then looked for in stored[0] itself, written out
        // after decrypt.
        assertNull(service(false).getDecryptionService().decrypt(stored[0]).getException());
        final ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        stored[0].writeTo(decrypted);
        assertTrue(decrypted.toString(StandardCharsets.UTF_8).contains("Grüße"), decrypted.toString(StandardCharsets.UTF_8));
    }

    /** The second SELECT searches from the stored UIDNEXT by UID, not by message number. */
    @Test
    void reselectEncryptsEveryMailThatArrivedSince() throws Exception {
        deliver(mail("First"));
        try (ProxyImapServerTest.Client client = bob(true)) {
            assertTrue(client.command("a1", "SELECT INBOX").contains("a1 OK"));
            // Two mails arrive between the SELECTs; three stored and all enveloped shows none was
            // skipped or handled twice.
            deliver(mail("Second"), mail("Third"));
            assertTrue(client.command("a2", "SELECT INBOX").contains("a2 OK"));
        }
        final MimeMessage[] stored = GREEN_MAIL.getReceivedMessages();
        assertEquals(3, stored.length);
        for (MimeMessage message : stored) {
            assertTrue(enveloped(message));
        }
    }

    /** Only the replaced originals are expunged; a mail the user flagged \Deleted stays. */
    @Test
    void encryptingOnAccessKeepsOtherDeletedMail() throws Exception {
        final MimeMessage encrypted = mail("Kept");
        // Already enveloped, so on-access encryption has nothing to do for it; the user then flags
        // it \Deleted.
        service(false).getEncryptionService().encrypt(encrypted, ECryptographyType.SMIME);
        deliver(encrypted);
        try (ProxyImapServerTest.Client client = bob(true)) {
            assertTrue(client.command("a1", "SELECT INBOX").contains("a1 OK"));
            assertTrue(client.command("a2", "STORE 1 +FLAGS (\\Deleted)").contains("a2 OK"));
            // This plain mail is encrypted at the next SELECT, which replaces it.
            deliver(mail("Plain"));
            assertTrue(client.command("a3", "SELECT INBOX").contains("a3 OK"));
        }
        final MimeMessage[] stored = GREEN_MAIL.getReceivedMessages();
        // Two stored mails: the flagged one outlived the expunge of the replaced plain original.
        assertEquals(2, stored.length);
        assertTrue(enveloped(stored[0]) && enveloped(stored[1]));
    }
}
