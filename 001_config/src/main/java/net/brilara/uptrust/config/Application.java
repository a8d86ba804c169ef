package net.brilara.uptrust.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;

import net.brilara.thirdparty.org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Spring Boot main class.
 */
@SpringBootApplication
public class Application {

	/**
	 * Starts the application. The working directory is taken from the
	 * {@code UPTRUST_WORKING_DIR} environment variable (absolute path),
	 * falling back to the JVM's current working directory.
	 *
	 * @param args
	 *            command-line arguments forwarded to Spring Boot
	 */
	public static void main(String[] args) {
		String workingDirEnv = System.getenv("UPTRUST_WORKING_DIR");
		Path workingDir = workingDirEnv != null && !workingDirEnv.isEmpty() ? Paths.get(workingDirEnv).toAbsolutePath()
				: Paths.get("").toAbsolutePath();
		// Explicit settings win: the working directory is used only when neither a system property
		// nor an environment variable named DB_BASE_DIR is present.
		if (System.getProperty("DB_BASE_DIR") == null && System.getenv("DB_BASE_DIR") == null) {
			System.setProperty("DB_BASE_DIR", workingDir.toString());
		}

		// Derby's derby.log lives in the logs directory
		String logDir = System.getenv("UPTRUST_LOGS_DIR");
		// An empty variable is treated like an unset one, so the default logs folder under the
		// working directory applies.
		if (logDir == null || logDir.isEmpty()) {
			logDir = workingDir.resolve("logs").toString();
		}
		try {
			Files.createDirectories(Paths.get(logDir));
		} catch (IOException ignored) {
			// Best effort; a failure to create the directory is ignored here.
		}
		// Set before SpringApplication.run so the property already exists when the embedded
		// database starts during context startup.
		System.setProperty("derby.stream.error.file", Paths.get(logDir, "derby.log").toString());

		// Registered before run so the provider is available to everything created while the
		// context starts.
		Security.addProvider(new BouncyCastleProvider());
		SpringApplication.run(Application.class, args);
	}
}
