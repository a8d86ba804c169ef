/*
 * Second startup runner, disabled under the test profile, that starts the managed server once the
 * application is up. If the setup wizard still reports that setup is needed, it returns without
 * starting anything. Otherwise it calls startServer and handles failures by type: an
 * IllegalStateException ends the JVM with exit status 1, while IO, status and any other exceptions
 * are only logged, leaving the application running without the server.
 */
package net.brilara.uptrust.config.core.startup;

import java.io.IOException;

import net.brilara.uptrust.config.core.lifecycle.UptrustServerService;
import net.brilara.uptrust.config.features.setupwizard.service.SetupWizardService;
import net.brilara.uptrust.config.shared.exception.UptrustServerStatusException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(2)
@Profile("!test")
public class UptrustInitializer implements ApplicationRunner {

    private static final Logger logger = LoggerFactory.getLogger(UptrustInitializer.class);

    @Autowired
    private UptrustServerService uptrustServerService;

    @Autowired
    private SetupWizardService setupWizardService;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // The setup check comes first, so a fresh instance never tries to start the server before
        // the wizard has produced a configuration.
        if (setupWizardService.isSetupNeeded()) {
            logger.info("Setup wizard needed - skipping gateway startup until configuration is complete");
            return;
        }
        logger.info("Initializing Uptrust Server");
        try {
            uptrustServerService.startServer();
            logger.info("Uptrust Server started successfully");
        } catch (IllegalStateException e) {
            // Only this exception type stops the whole application; System.exit runs shutdown
            // hooks and does not return to this method.
            logger.error("Failed to start Uptrust Server: {}", e.getMessage());
            // Critical error terminates the application
            System.exit(1);
        } catch (IOException e) {
            // Logged only; run returns normally and the application keeps running.
            logger.error("IO error while starting Uptrust Server: {}", e.getMessage());
        } catch (UptrustServerStatusException e) {
            // server did not start cleanly
            logger.error("Failed to start Uptrust Server: {}", e.getMessage());
        } catch (Exception e) {
            logger.error("Failed to start Uptrust Server: {}", e);
        }
    }
}
