/*
 * Runs PGP encryption, decryption, inline decryption, signing, validation and key extraction
 * through a fully built UptrustService, the way a message passes through it. setUp generates three
 * key rings. It writes alice's and bob's secret rings to own.asc and carol's public ring to
 * public.asc, both armored, then loads an XML configuration naming those files and builds the one
 * service every test shares. message builds a mail from alice, and transfer writes it out and
 * parses it again, so each check sees what a receiver would. The key extraction test stores
 * alice's key into public.asc, a file the other tests read too.
 */
package net.brilara.uptrust.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.activation.DataHandler;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.io.FileHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.security.PgpKeyBuilder;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.jcajce.JcaPGPPublicKeyRingCollection;
import net.brilara.uptrust.service.cryptography.IDecryptionService.DecryptionResult;
import net.brilara.uptrust.service.cryptography.IEncryptionService.EncryptionResult;
import net.brilara.uptrust.service.cryptography.IExtractionService.ExtractionResult;
import net.brilara.uptrust.service.cryptography.ISigningService.SigningResult;

/**
 * PGP jobs through the services as UptrustService builds them from an XML configuration: a secret key
 * ring (alice's and bob's keys, password protected) and a writable public ring (carol's key).
 */
class PgpServicesTest {
	/**
	 * One mail session with empty properties, used for every built and parsed message and handed
	 * to the service.
	 */
	private static final Session SESSION = Session.getInstance(new Properties());

	@TempDir
	static Path dir;
	/**
	 * alice's public ring, kept to build the key part in the extraction test and to compare key
	 * IDs against.
	 */
	private static PGPPublicKeyRing alicePublic;
	private static UptrustService service;

	@BeforeAll
	static void setUp() throws Exception {
		// ring gives every generated key the password "secret", the same password the
		// configuration gives the own keysource.
		final PGPSecretKeyRing alice = ring("alice@example.org");
		alicePublic = alice.toCertificate();
		// Both secret rings go into one collection: own.asc then holds alice's key for signing as
		// sender and bob's key for decrypting mail sent to him.
		write(dir.resolve("own.asc"), new PGPSecretKeyRingCollection(List.of(alice, ring("bob@example.org"))).getEncoded());
		// public.asc starts with carol's certificate only, so mail for her can be encrypted but
		// not decrypted.
		write(dir.resolve("public.asc"), ring("carol@example.org").toCertificate().getEncoded());

		final XMLConfiguration config = new XMLConfiguration();
		// %1$s stands for the temporary directory in each file path. The public keysource has
		// readOnly false, which lets setKey write to public.asc. pgpCheckInline is on for
		// decryption and validation, and decryptsInlineArmoredText relies on armored blocks inside
		// plain text being found. In the text block "\\." becomes "\.", so the regex matches names
		// ending in ".pgp".
		new FileHandler(config).load(new StringReader("""
				<uptrust><keyManagement><keysources>
				  <keysource><id>own</id><type>keystore</type><cryptography>PGP</cryptography>
				    <confidentiality>PRIVATE</confidentiality>
				    <config><file>%1$s/own.asc</file><password>secret</password></config></keysource>
				  <keysource><id>public</id><type>keystore</type><cryptography>PGP</cryptography>
				    <confidentiality>PUBLIC</confidentiality><readOnly>false</readOnly>
				    <config><file>%1$s/public.asc</file></config></keysource>
				</keysources>
				<fallbackkeys enabled="false"/>
				<collectedkeys><keysource><cryptography>SMIME</cryptography><config><file>%1$s/collected.p7b</file></config></keysource></collectedkeys>
				</keyManagement>
				<cryptography><decryption><pgpCheckInline>true</pgpCheckInline><pgpBinaryRegex>.*\\.pgp</pgpBinaryRegex></decryption>
				  <validation><pgpCheckInline>true</pgpCheckInline></validation></cryptography></uptrust>
				""".formatted(dir)));
		service = new UptrustService(config, new ProductInformation("test", "1"), SESSION);
	}

	/**
	 * Each call makes a fresh 2048-bit key, so setUp pays for three key generations. The user id
	 * is the address in angle brackets.
	 */
	private static PGPSecretKeyRing ring(final String email) throws Exception {
		return PgpKeyBuilder.get().id("<" + email + ">").password("secret".toCharArray()).keySize(2048).build()
				.generateSecretKeyRing();
	}

	private static void write(final Path file, final byte[] encoded) throws Exception {
		// Closing the armored stream writes the armor tail. try-with-resources makes that happen
		// even when write fails.
		try (OutputStream out = ArmoredOutputStream.builder().build(Files.newOutputStream(file))) {
			out.write(encoded);
		}
	}

	/**
	 * saveChanges sets the headers from the content, so a message built here can be written out or
	 * processed at once.
	 */
	private static MimeMessage message(final String to) throws Exception {
		final MimeMessage msg = new MimeMessage(SESSION);
		msg.setFrom("alice@example.org");
		msg.setRecipients(RecipientType.TO, to);
		msg.setSubject("test");
		msg.setText("hello");
		msg.saveChanges();
		return msg;
	}

	/** The message as it travels: written out and parsed again, with an optional change of its text. */
	private static MimeMessage transfer(final MimeMessage msg, final String from, final String to) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		// With from and to both empty the text stays as it is, so the result is only a
		// written-and-reparsed copy. A non-empty pair edits the raw text, as the signing test does
		// to break a signature.
		return new MimeMessage(SESSION, new ByteArrayInputStream(out.toString().replace(from, to).getBytes()));
	}

	@Test
	void encryptsForRecipientAndDecryptsWithPrivateKey() throws Exception {
		final MimeMessage msg = message("bob@example.org");
		// No recipient list is given, so the recipient comes from the message itself. bob's key is
		// in own.asc.
		final EncryptionResult encrypted = service.getEncryptionService().encrypt(msg, ECryptographyType.PGP);
		assertEquals(ECryptographyType.PGP, encrypted.getCryptography());
		assertNull(encrypted.getException());

		// Decryption works on a parsed copy, as a receiving side would see it.
		final MimeMessage received = transfer(msg, "", "");
		assertTrue(service.getDecryptionService().isEncrypted(received));
		// decrypt changes received in place. Afterwards its content is the plain text, and it no
		// longer counts as encrypted.
		final DecryptionResult decrypted = service.getDecryptionService().decrypt(received);
		assertNull(decrypted.getException());
		assertEquals(ECryptographyType.PGP, decrypted.getCryptography());
		assertEquals("hello", received.getContent());
		assertFalse(service.getDecryptionService().isEncrypted(received));

		// carol's public key is known, her private key is not
		final MimeMessage forCarol = message("carol@example.org");
		service.getEncryptionService().encrypt(forCarol, ECryptographyType.PGP,
				List.of(new InternetAddress("carol@example.org")));
		// Encryption to carol finds her key in public.asc. own.asc has no secret key of hers, so
		// the result reports the decryption key as missing.
		assertTrue(service.getDecryptionService().decrypt(transfer(forCarol, "", "")).isDecryptionKeyMissing());
	}

	@Test
	void decryptsInlineArmoredText() throws Exception {
		final MimeMessage encrypted = message("bob@example.org");
		service.getEncryptionService().encrypt(encrypted, ECryptographyType.PGP);
		// In a PGP/MIME multipart/encrypted message, part 0 carries the version and part 1 the
		// armored ciphertext, so part 1 is the block to embed in plain text.
		final String armored = new String(((Multipart) transfer(encrypted, "", "").getContent()).getBodyPart(1)
				.getInputStream().readAllBytes());

		final MimeMessage msg = message("bob@example.org");
		// Text before and after the block checks that only the armored block is replaced and the
		// surrounding text is kept.
		msg.setText("before\n" + armored + "after\n");
		msg.saveChanges();
		final MimeMessage received = transfer(msg, "", "");
		// Recognised as PGP from the text body alone, since this message has no PGP MIME
		// structure.
		assertEquals(ECryptographyType.PGP, service.determineCryptography(received));
		assertNull(service.getDecryptionService().decrypt(received).getException());
		final String text = (String) received.getContent();
		// Once "BEGIN PGP" is gone and "hello" is present, the armor has been replaced by its
		// decrypted text.
		assertTrue(text.startsWith("before") && text.contains("hello") && !text.contains("BEGIN PGP"), text);
	}

	@Test
	void signsAndValidatesAndReportsBadSignature() throws Exception {
		final MimeMessage msg = message("bob@example.org");
		// The sender is alice, whose secret key is in own.asc.
		final SigningResult signed = service.getSigningService().sign(msg, ECryptographyType.PGP);
		assertEquals(ECryptographyType.PGP, signed.getCryptography());
		assertNull(signed.getException());

		final MimeMessage received = transfer(msg, "", "");
		// Runs on a parsed copy so the signed structure is read as a receiver reads it. A good
		// signature shows up as SIGNATURE among the actual validations.
		assertTrue(service.getValidationService().validate(received).getActualValidations()
				.contains(EValidationType.SIGNATURE));
		// the signature part is gone
		assertEquals("hello", received.getContent());
		// Replacing "hello" with "hallo" in the raw text alters the signed body. The message is
		// still recognised as PGP, but SIGNATURE is missing from the validations.
		final var tampered = service.getValidationService().validate(transfer(msg, "hello", "hallo"));
		assertEquals(ECryptographyType.PGP, tampered.getCryptography());
		assertFalse(tampered.getActualValidations().contains(EValidationType.SIGNATURE));
	}

	@Test
	void extractsSenderKeyAndStoresIt() throws Exception {
		final MimeMessage msg = message("bob@example.org");
		// A two-part body holding the text and alice's armored public ring as
		// application/pgp-keys, the part extraction has to find.
		final MimeBodyPart text = new MimeBodyPart();
		text.setText("hello");
		final MimeBodyPart key = new MimeBodyPart();
		final ByteArrayOutputStream armored = new ByteArrayOutputStream();
		try (OutputStream out = ArmoredOutputStream.builder().build(armored)) {
			out.write(alicePublic.getEncoded());
		}
		key.setDataHandler(new DataHandler(new ByteArrayDataSource(armored.toByteArray(), "application/pgp-keys")));
		msg.setContent(new MimeMultipart(text, key));
		msg.saveChanges();
		// Signed after the key part is added, so the key travels inside the signed content.
		service.getSigningService().sign(msg, ECryptographyType.PGP);

		final ExtractionResult extracted = service.getExtractionService().extract(transfer(msg, "", ""));
		assertEquals(ECryptographyType.PGP, extracted.getCryptography());
		// The found key is compared by the key ID of its primary key, not as an object.
		final PgpEncryptionKey found = (PgpEncryptionKey) extracted.getKey().orElseThrow();
		assertEquals(alicePublic.getPublicKey().getKeyID(), found.getKeyRing().getPublicKey().getKeyID());

		// public.asc is the writable keysource, so the stored key is expected there. The file is
		// read back directly to check.
		service.getKeyService().setKey("alice@example.org", found);
		// getDecoderStream removes the ASCII armor before the ring collection is parsed.
		try (InputStream in = PGPUtil.getDecoderStream(Files.newInputStream(dir.resolve("public.asc")))) {
			final PGPPublicKeyRingCollection stored = new JcaPGPPublicKeyRingCollection(in);
			assertTrue(stored.contains(alicePublic.getPublicKey().getKeyID()));
		}
	}
}
