/*
 * Runs the config app end to end against a real gateway child process and a GreenMail SMTP and
 * IMAP upstream, checking setup, relaying a mail, apply with restart, and shutdown. A @BeforeAll
 * check first fails the class unless java on PATH reports feature version 21 or higher. The test
 * picks free loopback ports, writes them into a copied working directory, starts the app with
 * SpringApplication.run in try-with-resources and drives its REST API through MockMvc. The gateway
 * Process seen after apply is kept outside the try so its liveness can be checked once the context
 * has closed.
 */
package net.brilara.uptrust.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import net.brilara.uptrust.config.core.lifecycle.process.ProcessManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The config app with the real gateway jar as its child process (started with {@code java} from
 * PATH, which must be a JDK >= 21), on a temporary working directory whose listeners and health
 * check use free loopback ports, in front of a GreenMail upstream. The app is started and closed
 * here (not by the Spring test context) so that its shutdown can be checked.
 */
class GatewayLifecycleTest {

	/**
	 * Dynamic ports are used, so the actual SMTP and IMAP ports are read at run time and passed to
	 * the setup wizard as the upstream.
	 */
	@RegisterExtension
	static GreenMailExtension upstream = new GreenMailExtension(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));

	@BeforeAll
	static void javaOnPathIsJdk21() throws Exception {
		// Merging stderr into stdout captures the version line whichever stream the JVM writes it
		// to.
		Process java = new ProcessBuilder("java", "--version").redirectErrorStream(true).start();
		String first = new String(java.getInputStream().readAllBytes()).lines().findFirst().orElse("");
		java.waitFor();
		// For a first line "openjdk 21.0.2 ..." the pattern matches and splitting on space or dot
		// gives "21" as the second token; "java 17.0.1" gives 17 and fails, and a line not shaped
		// as word, space, digits gives 0.
		int feature = first.matches("\\S+ \\d+.*") ? Integer.parseInt(first.split("[ .]")[1]) : 0;
		assertThat(feature).as("the gateway is started with java from PATH, which must be a JDK >= 21"
				+ " (put $JAVA_HOME/bin first on PATH); it says: " + first).isGreaterThanOrEqualTo(21);
	}

	@Test
	void setupStartsTheGatewayApplyRestartsItAndShutdownStopsIt() throws Exception {
		// mta becomes the gateway's SMTP listener port and health the port of its webadmin health
		// check; workDir writes both into the conf files.
		int mta = freePort(), health = freePort();
		Path wd = workDir(mta, health);
		Process second;
		// Port 0 lets the embedded server pick a port; the gateway jar comes from the gateway.jar
		// system property, else the gateway module's build output, made absolute; the health check
		// URL uses the same port as webadmin.properties.
		try (ConfigurableApplicationContext app = SpringApplication.run(Application.class, "--server.port=0",
				"--uptrust.working.dir=" + wd, "--spring.datasource.url=jdbc:derby:memory:lifecycle;create=true",
				"--uptrust.gateway.path=" + Path.of(System.getProperty("gateway.jar", "../006_gateway/target/gateway.jar")).toAbsolutePath(),
				"--james.healthcheck.url=http://127.0.0.1:" + health + "/healthcheck")) {
			// Requests go through the app's dispatcher directly, so its HTTP port is never needed.
			MockMvc mvc = MockMvcBuilders.webAppContextSetup((WebApplicationContext) app).build();
			ProcessManager processManager = app.getBean(ProcessManager.class);
			String smtp = String.valueOf(upstream.getSmtp().getPort());
			mvc.perform(get("/api/v1/uptrust/setup-wizard/is-needed")).andExpect(jsonPath("$.data").value(true));
			// TLS is disabled on every upstream link because GreenMail listens in plain text here;
			// both SMTP entries point at GreenMail's SMTP port.
			mvc.perform(multipart("/api/v1/uptrust/setup-wizard")
					.param("smtpImapConfig.smtpMtaHost", "127.0.0.1").param("smtpImapConfig.smtpMtaPort", smtp)
					.param("smtpImapConfig.smtpMtaTls", "disabled")
					.param("smtpImapConfig.smtpHost", "127.0.0.1").param("smtpImapConfig.smtpPort", smtp)
					.param("smtpImapConfig.smtpTls", "disabled")
					.param("smtpImapConfig.imapHost", "127.0.0.1")
					.param("smtpImapConfig.imapPort", String.valueOf(upstream.getImap().getPort()))
					.param("smtpImapConfig.imapTls", "disabled")
					.param("outgoingMail.protection", "SMIME_PREFERRED")
					.param("outgoingMail.protectionFailureBehaviour", "CONTINUE")
					.param("incomingMail.serverSideProtectionHandling", "true"))
					// no licence can be valid: the gateway runs and logs that error, so the answer is 207
					.andExpect(status().isMultiStatus()).andExpect(jsonPath("$.data.success").value(true));
			// The wizard has written its configuration, so setup is no longer needed.
			mvc.perform(get("/api/v1/uptrust/setup-wizard/is-needed")).andExpect(jsonPath("$.data").value(false));
			mvc.perform(get("/api/v1/uptrust/general")).andExpect(jsonPath("$.uptrustServerStatus").value("RUNNING"));
			// Kept to prove later that apply replaced this process.
			Process first = processManager.getProcess();

			// Sent to the gateway's own SMTP listener; its arrival at GreenMail shows the gateway
			// relayed it upstream.
			GreenMailUtil.sendTextEmail("bob@example.org", "alice@example.org", "through the gateway", "Hello Bob",
					new ServerSetup(mta, "127.0.0.1", "smtp"));
			assertThat(upstream.waitForIncomingEmail(10000, 1)).isTrue();
			assertThat(upstream.getReceivedMessages()[0].getSubject()).isEqualTo("through the gateway");

			// Saves a changed setting only; the running gateway is not restarted until apply.
			mvc.perform(put("/api/v1/uptrust/general").contentType(MediaType.APPLICATION_JSON).content("""
					{"enabled":true,
					 "cryptography":{"encryption":{},"decryption":{"pgpCheckInline":false},"validation":{"pgpCheckInline":false}},
					 "incomingMail":{"checkTrust":true,"serverSideProtectionHandling":true,"onAccessEncryption":false},
					 "outgoingMail":{"protection":"PGP_PREFERRED","protectionFailureBehaviour":"CONTINUE"},
					 "decoration":{"insertProtectionIndicators":"EXISTING","protectionIndicatorLocation":"BODY"}}
					""")).andExpect(status().isOk());
			// Apply restarts the gateway: the answer is 400 while success is still true, because
			// the startup logs carry the licence error.
			mvc.perform(post("/api/v1/uptrust/apply")).andExpect(status().isBadRequest())
					.andExpect(jsonPath("$.data.success").value(true))
					.andExpect(jsonPath("$.data.startupErrorLogs[*].content", hasItem(startsWith("No valid license"))));
			// The saved change must reach uptrust.xml in the working directory before the new
			// gateway reads it.
			assertThat(Files.readString(wd.resolve("conf/uptrust.xml"))).contains("<protection>PGP_PREFERRED</protection>");
			second = processManager.getProcess();
			// A dead first process and a different pid show a real restart rather than the old
			// process kept running.
			assertThat(first.isAlive()).isFalse();
			assertThat(second.pid()).isNotEqualTo(first.pid());
			mvc.perform(get("/api/v1/uptrust/general")).andExpect(jsonPath("$.uptrustServerStatus").value("RUNNING"))
					.andExpect(jsonPath("$.hasUnappliedChanges").value(false));

			// The logs endpoint includes the gateway's own log lines; the SMTP proxy line shows it
			// bound to the mta port.
			mvc.perform(get("/api/v1/logs"))
					.andExpect(jsonPath("$.data[*].logger", hasItem("net.brilara.uptrust.gateway.Gateway")))
					.andExpect(jsonPath("$.data[*].content", hasItem(startsWith("SMTP proxy listening on 127.0.0.1:" + mta + " for "))));
		}
		// Checked after the try block, so the context has closed and must have stopped its child.
		assertThat(second.isAlive()).as("closing the config app stops the gateway").isFalse();
	}

	/** The test's conf files with free ports for the gateway's listeners and health check. */
	private static Path workDir(int mta, int health) throws IOException {
		// Passing false leaves out uptrust.xml, which is why the wizard first reports it is
		// needed.
		Path wd = TestWorkDir.create("lifecycle", false);
		Path smtp = wd.resolve("conf/smtpserver.xml"), imap = wd.resolve("conf/imapserver.xml");
		// Port 2525 becomes mta so the test knows where to send mail; the other listeners only
		// need ports that do not clash.
		Files.writeString(smtp, Files.readString(smtp).replace("127.0.0.1:2525", "127.0.0.1:" + mta)
				.replace("127.0.0.1:2587", "127.0.0.1:" + freePort()));
		Files.writeString(imap, Files.readString(imap).replace("127.0.0.1:2143", "127.0.0.1:" + freePort()));
		Files.writeString(wd.resolve("conf/webadmin.properties"), "enabled=true\nhost=127.0.0.1\nport=" + health + "\n");
		return wd;
	}

	/**
	 * Binds port 0 so the OS assigns a free port, reads it, and closes the socket before
	 * returning, freeing the port for the gateway.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
