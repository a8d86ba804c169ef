/*
 * Checks decoration, DKIM and SPF verification, SRS rewriting, encoded keystore passwords and
 * licence checks through a UptrustService built from XML. setUp makes one RSA key pair that serves
 * both as the DKIM key published in DNS and as alice's S/MIME key. It then starts a UDP DNS
 * answerer on loopback, points dnsjava at it, stores the keystore and builds the shared service.
 * tearDown closes the socket and restores dnsjava's default resolver. Tests that need another
 * configuration build a separate service through service(xml). Messages travel as US-ASCII text,
 * made by message and read back by parse, so tests can edit or prepend headers as strings.
 */
package net.brilara.uptrust.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax0.license3j.License;
import javax0.license3j.crypto.LicenseKeyPair;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.LicenseWriter;

import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.james.jdkim.DKIMSigner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.security.SmimeCertificateBuilder;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.uptrust.service.authresult.IDkimService.DkimVerificationResult;
import net.brilara.uptrust.service.authresult.IDkimService.EDkimVerification;
import net.brilara.uptrust.service.authresult.ISpfService.ESpfVerification;
import net.brilara.uptrust.service.authresult.ISpfService.SpfVerificationResult;
import net.brilara.uptrust.service.decorator.IDecoratorService.DecorationResult;
import net.brilara.uptrust.service.decorator.IDecoratorService.EDecoration;
import net.brilara.uptrust.service.license.ILicenseService;
import net.brilara.uptrust.service.srs.ISrsService.SrsResult;

/**
 * Decoration, DKIM, SPF, SRS, password decoding and the licence check through the services as UptrustService
 * builds them from an XML configuration. DKIM and SPF records come from a DNS answerer on loopback that
 * dnsjava asks through its dns.server property. The surefire configuration sets UPTRUST_PW_ENC_KEY.
 */
class ServicesTest {
	private static final Session SESSION = Session.getInstance(new Properties());
	/** TXT records of the loopback DNS answerer, by name. */
	private static final Map<String, String> TXT = new ConcurrentHashMap<>();

	@TempDir
	static Path dir;
	/**
	 * One RSA pair is used for DKIM and for alice's certificate. It is kept so the DKIM test can
	 * sign with its private half.
	 */
	private static KeyPair keyPair;
	/**
	 * Stays open for the whole class. Closing it in tearDown also ends the answerer loop.
	 */
	private static DatagramSocket dns;
	private static UptrustService service;

	@BeforeAll
	static void setUp() throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
		// The answerer is started before the TXT entries are put. It reads the map on each query,
		// so entries added later are still seen.
		startDns();
		TXT.put("example.org", "v=spf1 ip4:127.0.0.1 -all");
		// Published under selector "sel", the one named in the DKIM signature template. With the
		// 18-character prefix and the Base64 of a 2048-bit RSA public key, the value is about 410
		// characters long.
		TXT.put("sel._domainkey.example.org",
				"v=DKIM1; k=rsa; p=" + Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));

		// alice's key in a PKCS12 store whose password the configuration holds AES-CBC encoded
		final X509Certificate cert = SmimeCertificateBuilder.get().commonName("alice@example.org")
				.email("alice@example.org").build(keyPair.getPublic(), keyPair.getPrivate());
		final KeyStore own = KeyStore.getInstance("PKCS12");
		// load(null, null) creates an empty store before entries are added.
		own.load(null, null);
		// The entry password equals the store password "secret", the password the configuration
		// carries in encoded form.
		own.setKeyEntry("alice@example.org", keyPair.getPrivate(), "secret".toCharArray(), new X509Certificate[] { cert });
		try (OutputStream out = Files.newOutputStream(dir.resolve("own.p12"))) {
			own.store(out, "secret".toCharArray());
		}
		// The encoding key comes from UPTRUST_PW_ENC_KEY in the environment, the same key the
		// service has to decode with.
		final String encoded = SecurityUtil.encode("secret".toCharArray(), System.getenv("UPTRUST_PW_ENC_KEY"));

		// example.org, the only listed domain, is the domain SRS addresses end in. %2$s is the
		// encoded password, marked cipher="aes-cbc".
		service = service("""
				<uptrust><domainlist><domain gateway="true">example.org</domain></domainlist>
				<keyManagement><keysources>
				  <keysource><id>own</id><type>keystore</type><cryptography>SMIME</cryptography>
				    <confidentiality>PRIVATE</confidentiality>
				    <config><file>%1$s/own.p12</file><type>PKCS12</type><password cipher="aes-cbc">%2$s</password></config></keysource>
				</keysources>
				<fallbackkeys enabled="false"/>
				<collectedkeys>
				  <keysource><cryptography>SMIME</cryptography><config><file>%1$s/collected.p7b</file></config></keysource>
				  <keysource><cryptography>PGP</cryptography><config><file>%1$s/collected.asc</file></config></keysource>
				</collectedkeys></keyManagement></uptrust>
				""".formatted(dir, encoded));
	}

	@AfterAll
	static void tearDown() {
		// Closing makes the blocked receive throw. The loop then sees isClosed and the thread
		// ends.
		dns.close();
		// Removing dns.server and refreshing puts dnsjava back on its default resolver for
		// whatever runs next in the same JVM.
		System.clearProperty("dns.server");
		Lookup.refreshDefault();
	}

	/** Answers TXT queries for the names in TXT on a UDP port of 127.0.0.1; other names do not exist. */
	private static void startDns() throws Exception {
		// Port 0 lets the system choose a free port, which is then published through dns.server.
		dns = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		final Thread answerer = new Thread(() -> {
			// 512 bytes is the classic size limit of a UDP DNS message. The buffer is reused for
			// every query.
			final byte[] buffer = new byte[512];
			while (!dns.isClosed()) {
				try {
					final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					dns.receive(packet);
					// Only the received length is parsed, since the buffer may still hold bytes
					// from an earlier, longer packet.
					final Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
					final Record question = query.getQuestion();
					// The response reuses the query ID so the resolver can match it to its
					// question. QR marks it as a response and AA as authoritative.
					final Message response = new Message(query.getHeader().getID());
					response.getHeader().setFlag(Flags.QR);
					response.getHeader().setFlag(Flags.AA);
					response.addRecord(question, Section.QUESTION);
					// toString(true) drops the trailing dot, and lower case matches the map keys
					// whatever case the resolver sends.
					final String text = TXT.get(question.getName().toString(true).toLowerCase(Locale.ROOT));
					// An unknown name gets NXDOMAIN. A known name asked for another type gets an
					// empty answer with no error code.
					if (text == null) {
						response.getHeader().setRcode(Rcode.NXDOMAIN);
					} else if (question.getType() == Type.TXT) {
						final List<String> strings = new ArrayList<>();
						// A TXT character-string holds at most 255 bytes, so longer text is cut
						// into 255-character pieces. The DKIM value of about 410 characters
						// becomes two strings, 255 and about 155 long.
						for (int i = 0; i < text.length(); i += 255) {
							strings.add(text.substring(i, Math.min(text.length(), i + 255)));
						}
						response.addRecord(new TXTRecord(question.getName(), DClass.IN, 60, strings), Section.ANSWER);
					}
					final byte[] answer = response.toWire();
					dns.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				} catch (final IOException e) {
					// closed, or a query that could not be read
				}
			}
		});
		// Daemon, so a thread blocked in receive cannot keep the JVM alive.
		answerer.setDaemon(true);
		answerer.start();
		System.setProperty("dns.server", "127.0.0.1:" + dns.getLocalPort());
		// dnsjava keeps a default resolver, so it is rebuilt after the property changes.
		Lookup.refreshDefault();
	}

	private static UptrustService service(final String xml) throws Exception {
		final XMLConfiguration config = new XMLConfiguration();
		new FileHandler(config).load(new StringReader(xml));
		// Each call builds an independent service, so a test can use its own configuration without
		// touching the shared one.
		return new UptrustService(config, new ProductInformation("test", "1"), SESSION);
	}

	private static String message() throws Exception {
		final MimeMessage msg = new MimeMessage(SESSION);
		msg.setFrom("alice@example.org");
		msg.setRecipients(RecipientType.TO, "bob@example.org");
		msg.setSubject("test");
		msg.setText("hello");
		msg.saveChanges();
		// Returned as text so every test can parse a fresh copy and edit headers or body as
		// strings.
		return text(msg);
	}

	private static String text(final MimeMessage msg) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		// US-ASCII matches parse, so text and parse round-trip the 7-bit message unchanged.
		return out.toString(StandardCharsets.US_ASCII);
	}

	private static MimeMessage parse(final String text) throws Exception {
		return new MimeMessage(SESSION, new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	void decoratesValidatedMessageInBodyAndSubject() throws Exception {
		// the decorations IncomingMailHandler gives a message with a valid S/MIME signature
		final EDecoration[] validated = { EDecoration.SMIME, EDecoration.SIGNED, EDecoration.NOT_ENCRYPTED };
		// Parsed from text so the message has a Message-ID, which has to survive decoration.
		final MimeMessage msg = parse(message());
		final String id = msg.getMessageID();
		// decorate changes msg in place, as the later parse of text(msg) shows.
		final DecorationResult result = service.getDecoratorService().decorate(msg, validated);
		assertTrue(result.isSuccess(), result::toString);
		final MimeMessage received = parse(text(msg));
		assertEquals(id, received.getMessageID());
		// Decorating the body turns it into a multipart, with the status text first and the
		// original body second.
		final Multipart parts = (Multipart) received.getContent();
		final String status = (String) parts.getBodyPart(0).getContent();
		assertTrue(status.contains("SMIME") && status.contains("SIG OK") && status.contains("NO ENC"), status);
		assertEquals("hello", parts.getBodyPart(1).getContent());

		// no protection: left as it is (indicators only on existing protection, the default)
		final MimeMessage plain = parse(message());
		service.getDecoratorService().decorate(plain, EDecoration.NO_CRYPTOGRAPHY, EDecoration.NOT_SIGNED);
		// The content is still the plain string, not a multipart.
		assertEquals("hello", plain.getContent());

		final MimeMessage subject = parse(message());
		// A second service with SUBJECT as the indicator location, so the indicators become a
		// bracketed subject prefix.
		service("<uptrust><decoration><protectionIndicatorLocation>SUBJECT</protectionIndicatorLocation></decoration></uptrust>")
				.getDecoratorService().decorate(subject, validated);
		// The prefix order is SMIME, NO ENC, SIG OK, although the array passes SIGNED before
		// NOT_ENCRYPTED, so the order comes from the service and not from the arguments.
		assertEquals("[SMIME,NO ENC,SIG OK] test", subject.getSubject());
	}

	@Test
	void verifiesDkimSignatureAndReportsBadOne() throws Exception {
		final String unsigned = message();
		// bh= and b= are empty in the template and filled by the signer. s=sel and d=example.org
		// send the verifier to sel._domainkey.example.org. sign returns the DKIM-Signature header
		// field, which is put in front of the message with a CRLF.
		final String signed = new DKIMSigner("v=1; a=rsa-sha256; c=relaxed/relaxed; s=sel; d=example.org; h=from:to:subject; bh=; b=;",
				keyPair.getPrivate()).sign(new ByteArrayInputStream(unsigned.getBytes(StandardCharsets.US_ASCII))) + "\r\n" + unsigned;

		final DkimVerificationResult pass = service.getDkimService().verify(parse(signed));
		// The result passed as a supplier becomes the failure text only if the assertion fails.
		assertEquals(EDkimVerification.PASS, pass.getVerification(), pass::toString);
		assertEquals("sel", pass.getSelector());
		// The header starts with the host from ProductInformation, followed by the DKIM result.
		assertTrue(pass.getMessage().getHeader("Authentication-Results")[0]
				.startsWith(service.getProductInfo().getHost() + "; dkim=pass"));

		// Changing the body breaks the body hash, so the overall result is FAILURE and the header
		// says dkim=fail.
		final DkimVerificationResult fail = service.getDkimService().verify(parse(signed.replace("hello", "hallo")));
		assertEquals(EResult.FAILURE, fail.getResult(), fail::toString);
		assertTrue(fail.getMessage().getHeader("Authentication-Results")[0].contains("dkim=fail"));
	}

	@Test
	void checksSpfAgainstLoopbackResolver() throws Exception {
		final SpfVerificationResult pass = service.getSpfService().verify(parse(message()), "alice@example.org", "127.0.0.1",
				"localhost");
		assertEquals(ESpfVerification.PASS, pass.getVerification(), pass::toString);
		assertTrue(pass.isSuccess());
		assertTrue(pass.getMessage().getHeader("Authentication-Results")[0].contains("spf=pass"));

		// a header the sender set under this host's name is dropped; DKIM's and SPF's results share one header
		final MimeMessage forged = parse("Authentication-Results: " + service.getProductInfo().getHost() + "; spf=pass\r\n" + message());
		// DKIM runs first on this unsigned message, so its result and SPF's have to end up in the
		// single header checked below.
		service.getDkimService().verify(forged);
		final SpfVerificationResult fail = service.getSpfService().verify(forged, "alice@example.org", "127.0.0.2",
				"localhost");
		assertEquals(ESpfVerification.FAILURE, fail.getVerification(), fail::toString);
		assertFalse(fail.isSuccess());
		final String[] results = forged.getHeader("Authentication-Results");
		assertEquals(1, results.length);
		// The absence of spf=pass shows the forged value did not survive inside the merged header
		// either.
		assertTrue(results[0].contains("dkim=") && results[0].contains("spf=fail") && !results[0].contains("spf=pass"), results[0]);
	}

	@Test
	void rewritesSenderWithSrs() {
		// An address outside the local domain is rewritten into SRS0 form, ending in @example.org.
		final SrsResult result = service.getSrsService().srsEncoding("bob@example.net");
		assertTrue(result.isSuccess(), result::toString);
		// The timestamp field is the UTC epoch day in base 36, upper case. Day 20000 is 15·1296 +
		// 15·36 + 20, which gives "FFK".
		final String day = Long.toString(LocalDate.now(ZoneOffset.UTC).toEpochDay(), 36).toUpperCase(Locale.ROOT);
		// The expected form is SRS0, a 6-character hash of word characters or hyphens, the day,
		// the original domain, then the original local part at example.org.
		assertTrue(result.getSrsEmail().matches("SRS0=[\\w-]{6}=" + day + "=example\\.net=bob@example\\.org"),
				result.getSrsEmail());
		// The same address on the same day gives the same result, so no random part enters the
		// rewrite.
		assertEquals(result.getSrsEmail(), service.getSrsService().srsEncoding("bob@example.net").getSrsEmail());
		// substring(5, 11) is the hash right after "SRS0=". A different original address gives a
		// different hash.
		assertNotEquals(result.getSrsEmail().substring(5, 11),
				service.getSrsService().srsEncoding("carol@example.net").getSrsEmail().substring(5, 11));
	}

	@Test
	void decodesAesCbcPassword() {
		// the keystore opens, and alice's private key with it, only with the decoded password
		assertTrue(service.getKeyService().getKey("alice@example.org", SmimeSignKey.class).isValid());
	}

	@Test
	void absentOrForeignSignedLicenceIsNotValid() throws Exception {
		// The configuration from setUp has no licence element, so the licence is neither present
		// nor valid.
		assertFalse(service.getLicenseService().isLicensed());
		assertFalse(service.getLicenseService().isValid());

		// Freshly generated, so the licence is signed with a key unrelated to anything in the
		// service's configuration.
		final KeyPair foreign = LicenseKeyPair.Create.from("RSA", 2048).getPair();
		// 86_400_000 ms is 24 hours. The loop tries a licence expiring tomorrow and one with no
		// expiry, so in neither case can the date be what makes it invalid.
		for (final Date expiry : new Date[] { new Date(System.currentTimeMillis() + 86_400_000L), null }) {
			final License licence = new License();
			if (expiry != null) {
				licence.setExpiry(expiry);
			}
			licence.sign(foreign.getPrivate(), "SHA-512");
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (LicenseWriter writer = new LicenseWriter(out)) {
				// Binary licence bytes, which are put into <raw> of a new configuration as Base64.
				writer.write(licence, IOFormat.BINARY);
			}
			final ILicenseService licences = service("<uptrust><license><raw>"
					+ Base64.getEncoder().encodeToString(out.toByteArray()) + "</raw></license></uptrust>").getLicenseService();
			// A licence that is present counts as licensed, while valid stays false for both.
			assertTrue(licences.isLicensed());
			assertFalse(licences.isValid());
		}
	}
}
