/*
 * Puts generated keys into three stores on loopback: a GnuPG keybox filled with gpg and gpgsm, an
 * HTTP server answering HKP lookups, and an in-memory LDAP directory. It then builds one
 * UptrustService whose XML lists them as key sources. Each test asks that service's key service
 * for a key by address or key id and compares the result with the generated key. The last test
 * builds a second service with fallback keys enabled and checks that the missing key files are
 * created. gpg, gpgsm and gpgconf must be on the path, because run asserts exit code 0.
 */
package net.brilara.uptrust.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import jakarta.mail.Session;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.io.FileHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.security.PgpKeyBuilder;
import net.brilara.cryptography.security.SmimeCertificateBuilder;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

/**
 * Key lookup through the key service as UptrustService builds it from an XML configuration: a GnuPG key box
 * (made with gpg and gpgsm), an HKP key server (JDK HttpServer) and an LDAP directory (UnboundID), all on
 * loopback; a domain key; the fallback keys generated when their files are missing.
 */
class KeyLookupTest {
	private static final Session SESSION = Session.getInstance(new Properties());

	@TempDir
	static Path dir;
	private static PGPPublicKeyRing erin;
	private static PGPPublicKeyRing gateway;
	private static PGPPublicKeyRing grace;
	private static PGPPublicKeyRing heidi;
	private static X509Certificate frank;
	private static X509Certificate heidiCert;
	private static HttpServer keyServer;
	private static InMemoryDirectoryServer ldap;
	private static UptrustService service;

	@BeforeAll
	static void setUp() throws Exception {
		// Keys are generated on each run. heidi gets both an OpenPGP ring and a certificate, so
		// one LDAP entry serves both lookups.
		erin = ring("erin@example.net");
		gateway = ring("gateway@example.com");
		grace = ring("grace@example.net");
		heidi = ring("heidi@example.net");
		frank = certificate("frank@example.net");
		heidiCert = certificate("heidi@example.net");

		// GnuPG key box with two OpenPGP keys and one certificate
		final Path home = Files.createDirectory(dir.resolve("gnupg"));
		// erin and gateway go into the keybox as one armored collection. frank's certificate goes
		// in as DER through gpgsm.
		Files.write(dir.resolve("keys.asc"), armored(new PGPPublicKeyRingCollection(List.of(erin, gateway)).getEncoded()));
		Files.write(dir.resolve("frank.der"), frank.getEncoded());
		run("gpg", "--homedir", home.toString(), "--batch", "--import", dir.resolve("keys.asc").toString());
		run("gpgsm", "--homedir", home.toString(), "--batch", "--import", dir.resolve("frank.der").toString());
		// Stops the GnuPG daemons started for this home directory, so none keep running after the
		// imports.
		run("gpgconf", "--homedir", home.toString(), "--kill", "all");

		keyServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		final byte[] graceArmored = armored(grace.getEncoded());
		keyServer.createContext("/pks/lookup", exchange -> {
			// Only a query ending in search=grace%40example.net, the URL-encoded address, finds a
			// key. Every other lookup gets 404, and the length -1 tells HttpServer that no body
			// follows.
			final boolean found = exchange.getRequestURI().getRawQuery().endsWith("search=grace%40example.net");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? graceArmored.length : -1);
			if (found) {
				exchange.getResponseBody().write(graceArmored);
			}
			exchange.close();
		});
		keyServer.start();

		final InMemoryDirectoryServerConfig ldapConfig = new InMemoryDirectoryServerConfig("dc=example,dc=net");
		// A null schema turns off schema checking, so the pgpKey attribute is accepted.
		ldapConfig.setSchema(null);
		ldapConfig.setListenerConfigs(
				InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(ldapConfig);
		ldap.add(new Entry("dc=example,dc=net", new Attribute("objectClass", "domain"), new Attribute("dc", "example")));
		// Heidi's entry holds her address, her armored OpenPGP key as text and her DER certificate
		// under userCertificate;binary.
		ldap.add(new Entry("cn=Heidi,dc=example,dc=net", new Attribute("objectClass", "inetOrgPerson"),
				new Attribute("mail", "heidi@example.net"), new Attribute("pgpKey", new String(armored(heidi.getEncoded()))),
				new Attribute("userCertificate;binary", heidiCert.getEncoded())));
		ldap.startListening();

		service = service("""
				<uptrust><keyManagement><keysources>
				  <keysource><id>keybox</id><type>keybox</type><config><file>%1$s/gnupg/pubring.kbx</file></config></keysource>
				  <keysource><id>hkp</id><type>keyserver</type><config><url>hkp://127.0.0.1:%2$d</url></config></keysource>
				  <keysource><id>ldap</id><type>ldap</type>
				    <config><hostURL>ldap://127.0.0.1:%3$d</hostURL><baseDN>dc=example,dc=net</baseDN></config></keysource>
				</keysources>
				<domainkeys><email type="PGP">gateway@example.com</email></domainkeys>
				<fallbackkeys enabled="false"/>
				<collectedkeys>
				  <keysource><cryptography>PGP</cryptography><config><file>%1$s/collected.asc</file></config></keysource>
				  <keysource><cryptography>SMIME</cryptography><config><file>%1$s/collected.p7b</file></config></keysource>
				</collectedkeys></keyManagement></uptrust>
				""".formatted(dir, keyServer.getAddress().getPort(), ldap.getListenPort()));
	}

	@AfterAll
	static void tearDown() {
		keyServer.stop(0);
		ldap.shutDown(true);
	}

	private static UptrustService service(final String xml) throws Exception {
		final XMLConfiguration config = new XMLConfiguration();
		new FileHandler(config).load(new StringReader(xml));
		return new UptrustService(config, new ProductInformation("test", "1"), SESSION);
	}

	private static PGPPublicKeyRing ring(final String email) throws Exception {
		// Only the public ring is kept; the secret part and its password are not used after this.
		return PgpKeyBuilder.get().id("<" + email + ">").password("secret".toCharArray()).keySize(2048).build()
				.generatePublicKeyRing();
	}

	private static X509Certificate certificate(final String email) throws Exception {
		// The certificate's key is a 256-bit EC key from the provider in SecurityUtil, and the
		// address serves as both common name and email.
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", SecurityUtil.getProvider());
		generator.initialize(256);
		final KeyPair keyPair = generator.generateKeyPair();
		return SmimeCertificateBuilder.get().commonName(email).email(email).build(keyPair.getPublic(),
				keyPair.getPrivate());
	}

	private static byte[] armored(final byte[] encoded) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the armored stream writes the armor footer, so the bytes are read only after the
		// try block.
		try (OutputStream out = ArmoredOutputStream.builder().build(bytes)) {
			out.write(encoded);
		}
		return bytes.toByteArray();
	}

	private static void run(final String... command) throws Exception {
		// Error output is merged with standard output, and all of it is read before waitFor so the
		// process cannot stall on a full pipe. The output is shown if the exit code is not 0.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
	}

	/**
	 * id can be an address or a long key id, and type selects which kind of key the service looks
	 * up.
	 */
	private static <T extends ICryptographyKey<?>> T key(final Object id, final Class<T> type) {
		return service.getKeyService().getKey(id, type);
	}

	private static long primaryId(final PgpEncryptionKey key) {
		// Fails the test with the key's text when it is not valid, then returns the id of the
		// ring's primary key.
		assertTrue(key.isValid(), key::toString);
		return key.getKeyRing().getPublicKey().getKeyID();
	}

	@Test
	void findsKeysInGnupgKeybox() {
		assertEquals(erin.getPublicKey().getKeyID(), primaryId(key("erin@example.net", PgpEncryptionKey.class)));
		// The lookup by numeric key id must find the same primary key as the lookup by address.
		final PgpValidationKey validation = key(erin.getPublicKey().getKeyID(), PgpValidationKey.class);
		assertTrue(validation.isValid());
		assertEquals(erin.getPublicKey().getKeyID(), validation.getKey().getKeyID());
		assertEquals(frank, key("frank@example.net", SmimeEncryptionKey.class).getKey());
	}

	@Test
	void findsKeyOnHkpKeyServer() {
		assertEquals(grace.getPublicKey().getKeyID(), primaryId(key("grace@example.net", PgpEncryptionKey.class)));
		// An address that no source knows yields NOT_FOUND instead of an exception.
		assertEquals(EKeyValidity.NOT_FOUND, key("nobody@example.net", PgpEncryptionKey.class).getKeyValidity());
	}

	@Test
	void findsKeysInLdap() {
		assertEquals(heidi.getPublicKey().getKeyID(), primaryId(key("heidi@example.net", PgpEncryptionKey.class)));
		assertEquals(heidiCert, key("heidi@example.net", SmimeEncryptionKey.class).getKey());
	}

	@Test
	void usesDomainKeyForOtherAddressesOfItsDomain() {
		assertEquals(gateway.getPublicKey().getKeyID(), primaryId(key("anyone@example.com", PgpEncryptionKey.class)));
		// The domain key is PGP only, so there is no valid S/MIME key for the domain.
		assertFalse(key("anyone@example.com", SmimeEncryptionKey.class).isValid());
	}

	@Test
	void generatesMissingFallbackKeysAndUsesThemForOwnDomains() throws Exception {
		final Path fallback = dir.resolve("fallback");
		// Fallback keys are enabled here for the fallback address, with both files under a
		// directory that does not exist yet.
		final UptrustService fallbackService = service("""
				<uptrust><domainlist><domain gateway="true">example.org</domain></domainlist>
				<keyManagement><fallbackkeys><email>__fallback@uptrust.email</email>
				  <keysource><cryptography>SMIME</cryptography>
				    <config><file>%1$s/fallback.p12</file><type>PKCS12</type><password>secret</password></config></keysource>
				  <keysource><cryptography>PGP</cryptography>
				    <config><file>%1$s/fallback.asc</file><password>secret</password></config></keysource>
				</fallbackkeys>
				<collectedkeys>
				  <keysource><cryptography>PGP</cryptography><config><file>%1$s/collected.asc</file></config></keysource>
				  <keysource><cryptography>SMIME</cryptography><config><file>%1$s/collected.p7b</file></config></keysource>
				</collectedkeys></keyManagement></uptrust>
				""".formatted(fallback));
		assertFalse(Files.exists(fallback.resolve("fallback.asc")));

		// Each call returns true once its fallback key is in place; the next assertion checks that
		// both files were written.
		assertTrue(fallbackService.checkFallbackKey(ECryptographyType.PGP));
		assertTrue(fallbackService.checkFallbackKey(ECryptographyType.SMIME));
		assertTrue(Files.exists(fallback.resolve("fallback.asc")) && Files.exists(fallback.resolve("fallback.p12")));
		final SmimeEncryptionKey smimeFallback = fallbackService.getKeyService().getKey("someone@example.org", SmimeEncryptionKey.class);
		assertTrue(smimeFallback.isValid());
		// self-signed: the signature verifies with the certificate's own key
		smimeFallback.getKey().verify(smimeFallback.getKey().getPublicKey(), SecurityUtil.getProvider());
		// example.net is not an own domain and this service has no other key sources, so no valid
		// PGP key is found.
		assertFalse(fallbackService.getKeyService().getKey("someone@example.net", PgpEncryptionKey.class).isValid());
	}
}
