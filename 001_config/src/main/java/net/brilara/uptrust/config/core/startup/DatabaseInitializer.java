/*
 * Runs once at application startup and imports the configuration into the database in STARTUP
 * mode, unless the test profile is active. Spring Boot runs ApplicationRunner beans in ascending
 * @Order value, so this runner (order 1) finishes its import before any runner with a higher
 * value, such as the one with order 2 that starts the server.
 */
package net.brilara.uptrust.config.core.startup;

import java.util.Arrays;

import net.brilara.uptrust.config.core.configuration.ConfigurationImportMode;
import net.brilara.uptrust.config.core.configuration.ConfigurationImportService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Imports the configuration into the database on application startup.
 * Runs before UptrustInitializer (Order 1).
 */
@Component
@Order(1)
public class DatabaseInitializer implements ApplicationRunner {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseInitializer.class);

    private final ConfigurationImportService configurationImportService;
    private final Environment environment;

    public DatabaseInitializer(ConfigurationImportService configurationImportService, Environment environment) {
        this.configurationImportService = configurationImportService;
        this.environment = environment;
    }

    @Override
    public void run(ApplicationArguments args) {
        // Skip import in test profile
        if (Arrays.asList(environment.getActiveProfiles()).contains("test")) {
            // The check looks at every active profile, so "test" anywhere in the list skips the
            // import, even when other profiles are also active.
            logger.info("Skipping database initialization in test profile");
            return;
        }

        // Exceptions from the import are not caught here, so they propagate out of run and Spring
        // Boot's startup fails.
        configurationImportService.importConfiguration(ConfigurationImportMode.STARTUP);
    }
}
