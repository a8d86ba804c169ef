package net.brilara.uptrust.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.nio.file.Path;

import net.brilara.uptrust.config.core.lifecycle.UptrustServerService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.web.servlet.MockMvc;

/**
 * A fresh installation: conf/ holds smtpserver.xml and imapserver.xml but no uptrust.xml, so the
 * app starts in setup mode. The gateway restart is a mock, as in {@link ConfigAppTest}.
 */
@SpringBootTest
@AutoConfigureMockMvc
class SetupWizardTest {

	static final Path WD = TestWorkDir.create("setupwizard", false);

	@DynamicPropertySource
	static void properties(DynamicPropertyRegistry registry) {
		TestWorkDir.register(registry, WD, "setupwizard");
	}

	@Autowired
	MockMvc mvc;
	@MockitoBean
	UptrustServerService uptrustServerService;

	@Test
	void setupNeededThenPerformedAndApplied() throws Exception {
		mvc.perform(get("/api/v1/uptrust/setup-wizard/is-needed")).andExpect(jsonPath("$.data").value(true));

		mvc.perform(multipart("/api/v1/uptrust/setup-wizard")
				.param("smtpImapConfig.smtpMtaHost", "127.0.0.1").param("smtpImapConfig.smtpMtaPort", "3025")
				.param("smtpImapConfig.smtpMtaTls", "disabled")
				.param("smtpImapConfig.smtpHost", "127.0.0.1").param("smtpImapConfig.smtpPort", "3587")
				.param("smtpImapConfig.smtpTls", "starttls")
				.param("smtpImapConfig.imapHost", "127.0.0.1").param("smtpImapConfig.imapPort", "3143")
				.param("smtpImapConfig.imapTls", "disabled")
				.param("outgoingMail.protection", "PGP_PREFERRED")
				.param("outgoingMail.protectionFailureBehaviour", "ABORT")
				.param("incomingMail.serverSideProtectionHandling", "false"))
				.andExpect(status().isAccepted()).andExpect(jsonPath("$.data.success").value(true));

		verify(uptrustServerService).restartServer();
		mvc.perform(get("/api/v1/uptrust/setup-wizard/is-needed")).andExpect(jsonPath("$.data").value(false));
		assertThat(Files.readString(WD.resolve("conf/uptrust.xml")))
				.contains("<protectionFailureBehaviour>ABORT</protectionFailureBehaviour>",
						"<serverSideProtectionHandling>false</serverSideProtectionHandling>", "<fallbackkeys");
		assertThat(Files.readString(WD.resolve("conf/smtpserver.xml"))).contains("<port>3587</port>", "<tls>starttls</tls>");
	}
}
