/*
 * Builds a fresh temporary working directory for config-app tests and supplies the matching Spring
 * properties. create copies the conf files from the test resources into conf, optionally leaving
 * out uptrust.xml, and applies JVM-wide settings; register points the app at that directory, a
 * named in-memory Derby database and fixed test values.
 */
package net.brilara.uptrust.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.List;

import net.brilara.thirdparty.org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.springframework.test.context.DynamicPropertyRegistry;

/**
 * A temporary working directory for the config app, with the conf files of
 * src/test/resources/workdir/conf, and the settings Application.main would make.
 */
final class TestWorkDir {

	private TestWorkDir() {
	}

	static Path create(String name, boolean withUptrustXml) {
		try {
			Path wd = Files.createTempDirectory(name);
			Files.createDirectories(wd.resolve("conf"));
			for (String file : List.of("smtpserver.xml", "imapserver.xml", "logback.xml", "uptrust.xml")) {
				// Only uptrust.xml depends on the flag; the other three files are always copied.
				if (withUptrustXml || !file.equals("uptrust.xml")) {
					try (InputStream in = TestWorkDir.class.getResourceAsStream("/workdir/conf/" + file)) {
						Files.copy(in, wd.resolve("conf").resolve(file));
					}
				}
			}
			// Both settings are JVM-wide, so they hold for every app later started in the same
			// test JVM; addProvider ignores a provider name already installed, so repeated calls
			// add it once.
			System.setProperty("derby.stream.error.file", wd.resolve("derby.log").toString());
			Security.addProvider(new BouncyCastleProvider());
			return wd;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static void register(DynamicPropertyRegistry registry, Path wd, String db) {
		registry.add("uptrust.working.dir", wd::toString);
		registry.add("spring.datasource.url", () -> "jdbc:derby:memory:" + db + ";create=true");
		registry.add("uptrust.pw.enc.key", () -> "test-encryption-key");
		// Resolves to a file create never writes, and the health check targets port 1.
		registry.add("uptrust.gateway.path", () -> wd.resolve("no-gateway.jar").toString());
		registry.add("james.healthcheck.url", () -> "http://127.0.0.1:1/healthcheck");
	}
}
