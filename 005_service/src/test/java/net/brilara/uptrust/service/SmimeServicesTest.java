/*
 * Runs S/MIME encryption, decryption, signing, validation and certificate extraction through a
 * UptrustService built from XML. setUp makes self-signed certificates for alice, bob and carol. It
 * puts alice's and bob's keys into own.p12 and bob's and carol's certificates into certs.p7b, then
 * builds the one service all tests share. wire writes a message to US-ASCII text and parse reads
 * it back, so each check sees the message as received and tests can alter its raw text. The
 * extraction test adds alice's certificate to certs.p7b, which the other tests also read.
 */
package net.brilara.uptrust.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.io.FileHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.Extension;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralName;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralNames;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import net.brilara.thirdparty.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import net.brilara.uptrust.service.cryptography.IDecryptionService.DecryptionResult;
import net.brilara.uptrust.service.cryptography.IEncryptionService.EncryptionResult;
import net.brilara.uptrust.service.cryptography.IExtractionService.ExtractionResult;
import net.brilara.uptrust.service.cryptography.ISigningService.SigningResult;
import net.brilara.uptrust.service.cryptography.IValidationService.ValidationResult;

/**
 * S/MIME jobs through the services as UptrustService builds them from an XML configuration: a private
 * PKCS12 keystore (bob's and alice's keys) and a writable public P7B (bob's and carol's certificates).
 */
class SmimeServicesTest {
	private static final Session SESSION = Session.getInstance(new Properties());

	@TempDir
	static Path dir;
	/**
	 * Kept to compare with the certificate that extraction finds.
	 */
	private static X509Certificate aliceCert;
	private static UptrustService service;

	@BeforeAll
	static void setUp() throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		final KeyPair alice = generator.generateKeyPair();
		final KeyPair bob = generator.generateKeyPair();
		aliceCert = certificate(alice, "alice@example.org");
		final X509Certificate bobCert = certificate(bob, "bob@example.org");
		// Carol gets a key pair, but only her certificate is kept, so no private key of hers
		// exists in any keysource.
		final X509Certificate carolCert = certificate(generator.generateKeyPair(), "carol@example.org");

		final KeyStore own = KeyStore.getInstance("PKCS12");
		own.load(null, null);
		// Entries and store share the password the own keysource gives.
		own.setKeyEntry("alice@example.org", alice.getPrivate(), "secret".toCharArray(), new X509Certificate[] { aliceCert });
		own.setKeyEntry("bob@example.org", bob.getPrivate(), "secret".toCharArray(), new X509Certificate[] { bobCert });
		try (OutputStream out = Files.newOutputStream(dir.resolve("own.p12"))) {
			own.store(out, "secret".toCharArray());
		}
		// A CertPath encoded as PKCS7 yields the P7B file. bob is in both files, carol only in
		// this one.
		Files.write(dir.resolve("certs.p7b"), CertificateFactory.getInstance("X.509")
				.generateCertPath(List.of(bobCert, carolCert)).getEncoded("PKCS7"));

		final XMLConfiguration config = new XMLConfiguration();
		// %1$s is the temporary directory. readOnly false on certs lets setKey write to certs.p7b,
		// and the type elements tell the PKCS12 store from the PKCS7 file.
		new FileHandler(config).load(new StringReader("""
				<uptrust><keyManagement><keysources>
				  <keysource><id>own</id><type>keystore</type><cryptography>SMIME</cryptography>
				    <confidentiality>PRIVATE</confidentiality>
				    <config><file>%1$s/own.p12</file><type>PKCS12</type><password>secret</password></config></keysource>
				  <keysource><id>certs</id><type>keystore</type><cryptography>SMIME</cryptography>
				    <confidentiality>PUBLIC</confidentiality><readOnly>false</readOnly>
				    <config><file>%1$s/certs.p7b</file><type>PKCS7</type></config></keysource>
				</keysources>
				<fallbackkeys enabled="false"/>
				<collectedkeys><keysource><cryptography>PGP</cryptography><config><file>%1$s/collected.asc</file></config></keysource></collectedkeys>
				</keyManagement></uptrust>
				""".formatted(dir)));
		service = new UptrustService(config, new ProductInformation("test", "1"), SESSION);
	}

	private static X509Certificate certificate(final KeyPair keyPair, final String email) throws Exception {
		final X500Name name = new X500Name("CN=" + email);
		// Self-signed, with the same name as subject and issuer. A nanoTime serial keeps the three
		// certificates' serials apart.
		final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 86_400_000), name,
				keyPair.getPublic());
		// The address also goes into subjectAlternativeName as an rfc822Name, the place S/MIME
		// takes mail addresses from. The extension is marked non-critical.
		builder.addExtension(Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
		return new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
	}

	private static MimeMessage message(final String to) throws Exception {
		final MimeMessage msg = new MimeMessage(SESSION);
		msg.setFrom("alice@example.org");
		msg.setRecipients(RecipientType.TO, to);
		msg.setSubject("test");
		msg.setText("hello");
		// saveChanges fills the headers from the content, so the message can be written or
		// processed at once.
		msg.saveChanges();
		return msg;
	}

	/** The message as it travels. */
	private static String wire(final MimeMessage msg) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		return out.toString(StandardCharsets.US_ASCII);
	}

	private static MimeMessage parse(final String wire) throws Exception {
		return new MimeMessage(SESSION, new ByteArrayInputStream(wire.getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	void encryptsForRecipientAndDecryptsWithPrivateKey() throws Exception {
		final MimeMessage msg = message("bob@example.org");
		// The recipient bob comes from the To header. His private key in own.p12 is what makes the
		// decryption below possible.
		final EncryptionResult encrypted = service.getEncryptionService().encrypt(msg, ECryptographyType.SMIME);
		assertEquals(ECryptographyType.SMIME, encrypted.getCryptography());
		assertNull(encrypted.getException());

		final MimeMessage received = parse(wire(msg));
		assertTrue(service.getDecryptionService().isEncrypted(received));
		// decrypt replaces the content of received in place, as the next check shows.
		final DecryptionResult decrypted = service.getDecryptionService().decrypt(received);
		assertNull(decrypted.getException());
		assertEquals(ECryptographyType.SMIME, decrypted.getCryptography());
		assertEquals("hello", received.getContent());

		// carol's certificate is known, her private key is not
		final MimeMessage forCarol = message("carol@example.org");
		service.getEncryptionService().encrypt(forCarol, ECryptographyType.SMIME,
				List.of(new InternetAddress("carol@example.org")));
		// Encryption uses carol's certificate from certs.p7b. own.p12 has no key for her, so
		// decryption reports the key as missing.
		assertTrue(service.getDecryptionService().decrypt(parse(wire(forCarol))).isDecryptionKeyMissing());
	}

	@Test
	void signsAndValidatesAndReportsBadSignature() throws Exception {
		final MimeMessage msg = message("bob@example.org");
		// Signed with alice's key, the sender's entry in own.p12.
		final SigningResult signed = service.getSigningService().sign(msg, ECryptographyType.SMIME);
		assertEquals(ECryptographyType.SMIME, signed.getCryptography());
		assertNull(signed.getException());

		assertTrue(service.getValidationService().validate(parse(wire(msg))).getActualValidations()
				.contains(EValidationType.SIGNATURE));
		// Editing the raw text after signing breaks the signature. The message is still seen as
		// S/MIME, but SIGNATURE is not among its validations.
		final ValidationResult tampered = service.getValidationService().validate(parse(wire(msg).replace("hello", "hallo")));
		assertEquals(ECryptographyType.SMIME, tampered.getCryptography());
		assertFalse(tampered.getActualValidations().contains(EValidationType.SIGNATURE));
	}

	@Test
	void extractsSenderKeyAndStoresIt() throws Exception {
		final MimeMessage msg = message("bob@example.org");
		service.getSigningService().sign(msg, ECryptographyType.SMIME);

		// The signer's certificate travels with the signature, so extraction finds a certificate
		// equal to aliceCert.
		final ExtractionResult extracted = service.getExtractionService().extract(parse(wire(msg)));
		assertEquals(ECryptographyType.SMIME, extracted.getCryptography());
		assertEquals(aliceCert, extracted.getKey().orElseThrow().getKey());

		// certs.p7b is the writable keysource, so alice's certificate is expected there
		// afterwards, read straight from the file.
		service.getKeyService().setKey("alice@example.org", extracted.getKey().orElseThrow());
		try (InputStream in = Files.newInputStream(dir.resolve("certs.p7b"))) {
			assertTrue(CertificateFactory.getInstance("X.509").generateCertificates(in).contains(aliceCert));
		}
	}
}
