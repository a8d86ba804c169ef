/*
 * Boots the full Spring context with MockMvc on a working directory created once for the class and
 * drives each REST area: general settings, key sources, domain keys, fallback keys, license,
 * SMTP/IMAP, discard and logs. All tests share those files and the database, so one test's changes
 * are visible to the next. Only the import test is pinned first with @Order(1); the rest run
 * afterwards in an order not fixed by their position in the file. The helpers build the request
 * bodies and multipart forms, unwrap the data field of responses and generate PKCS#12 stores for
 * upload.
 */
package net.brilara.uptrust.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax0.license3j.Feature;
import javax0.license3j.License;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.LicenseWriter;

import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import net.brilara.thirdparty.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import net.brilara.uptrust.config.core.lifecycle.UptrustServerService;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

/**
 * The config app started on a temporary working directory holding conf/uptrust.xml,
 * smtpserver.xml, imapserver.xml and logback.xml, driven through its REST API. The gateway
 * process is not started: UptrustServerService (process start, restart and status) is a mock.
 */
@SpringBootTest
@AutoConfigureMockMvc
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigAppTest {

	static final Path WD = TestWorkDir.create("configapp", true);
	/**
	 * Password of every store that pkcs12 builds. It is also sent as config.password and as the
	 * fallback key password, and the export test expects it back verbatim in password.txt.
	 */
	static final String PASSWORD = "secret";

	@DynamicPropertySource
	static void properties(DynamicPropertyRegistry registry) {
		// Registers WD with the property registry before the context is created.
		TestWorkDir.register(registry, WD, "configapp");
	}

	@Autowired
	MockMvc mvc;
	/**
	 * Replaces the gateway process service in the context, so no gateway process is ever started.
	 */
	@MockitoBean
	UptrustServerService uptrustServerService;

	/**
	 * Used only to read response bodies into trees.
	 */
	final ObjectMapper json = new ObjectMapper();

	@Test
	@Order(1)
	void startupImportsTheConfFilesAndEncryptsPlaintextPasswords() throws Exception {
		// These values come from the conf files in WD, so the import must have filled the database
		// before the first request.
		mvc.perform(get("/api/v1/uptrust/general")).andExpect(status().isOk())
				.andExpect(jsonPath("$.data.outgoingMail.protection").value("PGP_PREFERRED"))
				.andExpect(jsonPath("$.data.domainlist[0].domain").value("example.org"));
		mvc.perform(get("/api/v1/uptrust/domainkeys"))
				.andExpect(jsonPath("$.data[0].email").value("domain@example.org"))
				.andExpect(jsonPath("$.data[0].type").value("SMIME"));
		mvc.perform(get("/api/v1/uptrust/smtp-imap-config")).andExpect(status().isOk())
				.andExpect(jsonPath("$.data.smtpMtaPort").value("3025"))
				.andExpect(jsonPath("$.data.imapPort").value("3143"));
		// After the import, uptrust.xml on disk carries passwords with cipher="aes-cbc" and no
		// longer holds the plaintext CHANGEME value.
		String xml = Files.readString(WD.resolve("conf/uptrust.xml"));
		assertThat(xml).contains("cipher=\"aes-cbc\"").doesNotContain(">CHANGEME<");
	}

	@Test
	void generalGetAndPut() throws Exception {
		// A successful PUT only stores the change; GET then reports hasUnappliedChanges true until
		// the change is applied or discarded.
		mvc.perform(put("/api/v1/uptrust/general").contentType(MediaType.APPLICATION_JSON)
				.content(general("SMIME_ONLY", false))).andExpect(status().isOk());
		mvc.perform(get("/api/v1/uptrust/general")).andExpect(status().isOk())
				.andExpect(jsonPath("$.data.outgoingMail.protection").value("SMIME_ONLY"))
				.andExpect(jsonPath("$.hasUnappliedChanges").value(true));
		// inline PGP checking needs a binary regex
		mvc.perform(put("/api/v1/uptrust/general").contentType(MediaType.APPLICATION_JSON)
				.content(general("SMIME_ONLY", true))).andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.data", contains("CONFIG_PGP_REGEX_REQUIRED")));
	}

	@Test
	void keySourcesAddUpdateMoveDelete() throws Exception {
		// Returns the uuid of the new source, whose id is "first".
		String first = addKeySource("first");
		String second = addKeySource("second");

		// containsSubsequence checks relative order only, because sources imported from
		// uptrust.xml may also be in the list.
		mvc.perform(post("/api/v1/uptrust/keysources/{uuid}/moveup", second)).andExpect(status().isOk());
		assertThat(keySourceIds()).containsSubsequence("second", "first");
		// Moving the same source down restores the original relative order.
		mvc.perform(post("/api/v1/uptrust/keysources/{uuid}/movedown", second)).andExpect(status().isOk());
		assertThat(keySourceIds()).containsSubsequence("first", "second");

		// The update attaches no upload, so the stored file path from GET is sent back as
		// config.file to keep the same key store.
		JsonNode stored = keySource(first);
		// The uuid for the later delete is read from the PUT response.
		String renamed = data(mvc.perform(keySourceForm(multipart(HttpMethod.PUT, "/api/v1/uptrust/keysources/{uuid}", first), "renamed")
				.param("config.file", stored.at("/config/file").asText()))
				.andExpect(status().isOk()).andExpect(jsonPath("$.data.id").value("renamed"))).get("uuid").asText();

		mvc.perform(delete("/api/v1/uptrust/keysources/{uuid}", renamed)).andExpect(status().isOk());
		mvc.perform(delete("/api/v1/uptrust/keysources/{uuid}", second)).andExpect(status().isOk());
		// Neither the renamed source nor the second one may remain after the two deletes.
		assertThat(keySourceIds()).doesNotContain("renamed", "second");
	}

	@Test
	void domainKeysAddUpdateDelete() throws Exception {
		// The email is sent with surrounding spaces. Looking it up by the trimmed address
		// (domainKeyUuid fails otherwise) shows that the server trims it.
		mvc.perform(post("/api/v1/uptrust/domainkeys").contentType(MediaType.APPLICATION_JSON)
				.content("{\"email\":\" new@example.org \",\"type\":\"PGP\"}")).andExpect(status().isCreated());
		String uuid = domainKeyUuid("new@example.org");
		// The body omits the type. The test only checks that the new address is accepted and can
		// be found.
		mvc.perform(put("/api/v1/uptrust/domainkeys/{uuid}", uuid).contentType(MediaType.APPLICATION_JSON)
				.content("{\"uuid\":\"" + uuid + "\",\"email\":\"changed@example.org\"}")).andExpect(status().isOk());
		mvc.perform(delete("/api/v1/uptrust/domainkeys/{uuid}", domainKeyUuid("changed@example.org")))
				.andExpect(status().isOk());
		// Hamcrest contains requires exactly this one element, so only the imported domain key may
		// be left after add, update and delete.
		mvc.perform(get("/api/v1/uptrust/domainkeys"))
				.andExpect(jsonPath("$.data[*].email", contains("domain@example.org")));
	}

	@Test
	void defaultKeysFallbackUploadAndExport() throws Exception {
		// Fallback keys are listed PGP then SMIME, and the imported domain key shows up among the
		// default keys.
		mvc.perform(get("/api/v1/uptrust/defaultkeys")).andExpect(status().isOk())
				.andExpect(jsonPath("$.data.fallbackKeys[*].cryptography", contains("PGP", "SMIME")))
				.andExpect(jsonPath("$.data.domainKeys[*].email", hasItem("domain@example.org")));

		// The part name fileUpload and the param password match the fields of
		// FallbackKeyUpdateRequest.
		mvc.perform(multipart(HttpMethod.PUT, "/api/v1/uptrust/defaultkeys/fallbackkeys/SMIME")
				.file(new MockMultipartFile("fileUpload", "fallback-test.p12", null, pkcs12()))
				.param("password", PASSWORD))
				.andExpect(status().isOk()).andExpect(jsonPath("$.data.fileExists").value(true));

		// The export is a zip archive, collected below into a map of entry name to bytes.
		byte[] zip = mvc.perform(get("/api/v1/uptrust/defaultkeys/fallbackkeys/SMIME/export"))
				.andExpect(status().isOk()).andExpect(content().contentType("application/zip"))
				.andReturn().getResponse().getContentAsByteArray();
		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				// readAllBytes reads only up to the end of the current entry.
				entries.put(e.getName(), in.readAllBytes());
			}
		}
		// The key file keeps its uploaded name beside password.txt, and containsOnlyKeys fails on
		// any extra entry.
		assertThat(entries).containsOnlyKeys("fallback-test.p12", "password.txt");
		assertThat(new String(entries.get("password.txt"), StandardCharsets.UTF_8)).isEqualTo(PASSWORD);
	}

	@Test
	void licenseAbsentAndForeignSignatureRejected() throws Exception {
		// No license is configured in WD at this point, so GET answers 404.
		mvc.perform(get("/api/v1/uptrust/license")).andExpect(status().isNotFound())
				.andExpect(jsonPath("$.error").value("LICENSE_NOT_CONFIGURED"));

		// The license is signed with a freshly generated RSA key unrelated to the application, so
		// it must fail verification with 400 LICENSE_INVALID.
		License license = new License();
		license.add(Feature.Create.stringFeature("owner", "Somebody"));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		license.sign(generator.generateKeyPair().getPrivate(), "SHA-512");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Written in binary form, then sent Base64-encoded in rawLicense.licenseRaw.
		new LicenseWriter(out).write(license, IOFormat.BINARY);
		mvc.perform(put("/api/v1/uptrust/license").contentType(MediaType.APPLICATION_JSON)
				.content("{\"rawLicense\":{\"licenseRaw\":\"" + Base64.getEncoder().encodeToString(out.toByteArray()) + "\"}}"))
				.andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("LICENSE_INVALID"));
	}

	@Test
	void smtpImapGetAndPut() throws Exception {
		// Sending the whole GET payload back keeps every other field; only imapPort and imapTls
		// change.
		JsonNode config = data(mvc.perform(get("/api/v1/uptrust/smtp-imap-config")).andExpect(status().isOk()));
		((ObjectNode) config).put("imapPort", "3993").put("imapTls", "enabled");
		mvc.perform(put("/api/v1/uptrust/smtp-imap-config").contentType(MediaType.APPLICATION_JSON)
				.content(config.toString())).andExpect(status().isOk());
		JsonNode updated = data(mvc.perform(get("/api/v1/uptrust/smtp-imap-config")));
		assertThat(updated.get("imapPort").asText()).isEqualTo("3993");
		// imapXmlContent shows the generated IMAP server XML, which must reflect both changes.
		assertThat(updated.get("imapXmlContent").asText()).contains("<port>3993</port>", "<tls>enabled</tls>");
	}

	@Test
	void discardReimportsTheAppliedConf() throws Exception {
		mvc.perform(put("/api/v1/uptrust/general").contentType(MediaType.APPLICATION_JSON)
				.content(general("SMIME_PREFERRED", false))).andExpect(status().isOk());
		// Discard re-imports the applied conf files, so the unapplied flag is cleared. The status
		// is NOT_RUNNING because no gateway process was started.
		mvc.perform(post("/api/v1/uptrust/discard")).andExpect(status().isOk())
				.andExpect(jsonPath("$.hasUnappliedChanges").value(false))
				.andExpect(jsonPath("$.uptrustServerStatus").value("NOT_RUNNING"));
		// The protection is back to PGP_PREFERRED from uptrust.xml, whatever earlier tests stored.
		mvc.perform(get("/api/v1/uptrust/general"))
				.andExpect(jsonPath("$.data.outgoingMail.protection").value("PGP_PREFERRED"));
	}

	@Test
	void logsListDownloadAndLevels() throws Exception {
		// Two lines in the gateway's log format, written to logs/uptrust.log under WD for the log
		// endpoints to read.
		String log = "10:15:30.123 [INFO ] net.brilara.uptrust.gateway - started\n"
				+ "10:15:31.456 [ERROR] net.brilara.uptrust.proxy - upstream refused\n";
		Files.createDirectories(WD.resolve("logs"));
		Files.writeString(WD.resolve("logs/uptrust.log"), log);

		// Each line is parsed into level and logger; data[1] is the second (ERROR) line.
		mvc.perform(get("/api/v1/logs")).andExpect(status().isOk())
				.andExpect(jsonPath("$.data", hasSize(2)))
				.andExpect(jsonPath("$.data[1].level").value("ERROR"))
				.andExpect(jsonPath("$.data[1].logger").value("net.brilara.uptrust.proxy"));
		// The download returns the file verbatim.
		mvc.perform(get("/api/v1/logs/download")).andExpect(status().isOk()).andExpect(content().string(log));

		// In the fixture logback.xml, only net.brilara.uptrust carries a level under that prefix.
		mvc.perform(get("/api/v1/logs/levels").param("include", "net.brilara"))
				.andExpect(jsonPath("$.data[*].logger", contains("net.brilara.uptrust")));
		// Lower-case debug is accepted and stored upper-cased. The result lists ROOT first, so
		// INFO comes before DEBUG whatever the request order.
		mvc.perform(put("/api/v1/logs/levels").contentType(MediaType.APPLICATION_JSON)
				.content("[{\"logger\":\"net.brilara.uptrust.proxy\",\"level\":\"debug\"},{\"logger\":\"ROOT\",\"level\":\"INFO\"}]"))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.data[*].level", contains("INFO", "DEBUG")));
		// The pattern accepts either attribute order from the serializer. The appender-ref check
		// shows that unrelated content survives the rewrite.
		assertThat(Files.readString(WD.resolve("conf/logback.xml")))
				.containsPattern("<logger (name=\"net.brilara.uptrust.proxy\" level=\"DEBUG\"|level=\"DEBUG\" name=\"net.brilara.uptrust.proxy\")/>")
				.contains("<appender-ref ref=\"CONSOLE\"/>");
	}

	/**
	 * The first %s is decryption.pgpCheckInline and the second is the protection, in formatted's
	 * argument order. Passing true without pgpBinaryRegex triggers CONFIG_PGP_REGEX_REQUIRED.
	 */
	private String general(String protection, boolean pgpCheckInline) {
		return """
				{"enabled":true,
				 "cryptography":{"encryption":{},"decryption":{"pgpCheckInline":%s},"validation":{"pgpCheckInline":false}},
				 "incomingMail":{"checkTrust":true,"serverSideProtectionHandling":true,"onAccessEncryption":false},
				 "outgoingMail":{"protection":"%s","protectionFailureBehaviour":"CONTINUE"},
				 "decoration":{"insertProtectionIndicators":"EXISTING","protectionIndicatorLocation":"BODY"}}
				""".formatted(pgpCheckInline, protection);
	}

	/**
	 * Uploads store.p12 as config.fileUpload. The response must still report store.p12 as
	 * originalFileName, even though the stored copy gets a timestamped name.
	 */
	private String addKeySource(String id) throws Exception {
		return data(mvc.perform(keySourceForm(multipart("/api/v1/uptrust/keysources"), id)
				.file(new MockMultipartFile("config.fileUpload", "store.p12", null, pkcs12())))
				.andExpect(status().isCreated()).andExpect(jsonPath("$.data.config.originalFileName").value("store.p12")))
				.get("uuid").asText();
	}

	/**
	 * The form fields shared by add and update, for an enabled private S/MIME PKCS#12 source
	 * opened with PASSWORD.
	 */
	private static MockMultipartHttpServletRequestBuilder keySourceForm(MockMultipartHttpServletRequestBuilder request, String id) {
		request.param("id", id).param("displayType", "pkcs12").param("cryptography", "SMIME")
				.param("confidentiality", "private").param("enabled", "true").param("config.password", PASSWORD);
		return request;
	}

	/**
	 * Finds the listed source with this uuid, or fails the test.
	 */
	private JsonNode keySource(String uuid) throws Exception {
		for (JsonNode node : data(mvc.perform(get("/api/v1/uptrust/keysources")))) {
			if (node.get("uuid").asText().equals(uuid)) {
				return node;
			}
		}
		throw new AssertionError("no key source " + uuid);
	}

	private List<String> keySourceIds() throws Exception {
		List<String> ids = new ArrayList<>();
		data(mvc.perform(get("/api/v1/uptrust/keysources"))).forEach(n -> ids.add(n.get("id").asText()));
		return ids;
	}

	private String domainKeyUuid(String email) throws Exception {
		for (JsonNode node : data(mvc.perform(get("/api/v1/uptrust/domainkeys")))) {
			if (node.get("email").asText().equals(email)) {
				return node.get("uuid").asText();
			}
		}
		throw new AssertionError("no domain key " + email);
	}

	/**
	 * Unwraps the data field of the response envelope. It checks no status, so callers add their
	 * expectations before it.
	 */
	private JsonNode data(ResultActions result) throws Exception {
		return json.readTree(result.andReturn().getResponse().getContentAsString()).get("data");
	}

	/** A PKCS#12 key store with an RSA key and a self-signed certificate, password {@link #PASSWORD}. */
	static byte[] pkcs12() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Test, E=test@example.org");
		long now = System.currentTimeMillis();
		// Valid from one day ago for 365 days ahead. The L literal makes 365 * 86_400_000L a long:
		// 31,536,000,000 ms, which would overflow an int. The current millis serve as the serial
		// number.
		Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 365 * 86_400_000L), name,
				pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with null initializes an empty store.
		store.load(null, null);
		// The key entry uses the same password as the store, so PASSWORD opens both.
		store.setKeyEntry("test", pair.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { cert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.store(out, PASSWORD.toCharArray());
		return out.toByteArray();
	}
}
