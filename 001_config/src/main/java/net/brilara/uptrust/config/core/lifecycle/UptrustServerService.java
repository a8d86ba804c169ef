package net.brilara.uptrust.config.core.lifecycle;

import jakarta.annotation.PreDestroy;

import java.io.IOException;

import net.brilara.uptrust.config.core.lifecycle.process.ProcessManager;
import net.brilara.uptrust.config.core.lifecycle.process.ProcessMonitorService;
import net.brilara.uptrust.config.core.lifecycle.status.ServerStatusResolver;
import net.brilara.uptrust.config.infrastructure.storage.FileCleanupService;
import net.brilara.uptrust.config.shared.exception.UptrustServerStatusException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Ties together the process, its monitoring, status resolution and file cleanup for one managed
 * server.
 */
@Service
public class UptrustServerService {
    private static final Logger logger = LoggerFactory.getLogger(UptrustServerService.class);

    private final ProcessManager processManager;
    private final ProcessMonitorService processMonitorService;
    private final ServerStatusResolver statusResolver;
    private final FileCleanupService fileCleanupService;

    public UptrustServerService(ProcessManager processManager,
                               ProcessMonitorService processMonitorService,
                               ServerStatusResolver statusResolver,
                               FileCleanupService fileCleanupService) {
        this.processManager = processManager;
        this.processMonitorService = processMonitorService;
        this.statusResolver = statusResolver;
        this.fileCleanupService = fileCleanupService;
    }

    /**
     * Starts the Uptrust server and waits for it to be ready.
     *
     * @return The status of the server after startup attempt
     * @throws IOException if the process cannot be started
     */
    public UptrustServerStatus startServer() throws IOException {
        logger.info("Starting Uptrust server...");

        // Validate no other server instance is running
        statusResolver.validateNoOtherServerRunning();

        // Start the process
        Process process = processManager.startProcess();

        // Start monitoring
        processMonitorService.startMonitoring(process);

        // Wait for server to be ready and handle cleanup
        return handleServerStartup();
    }

    /**
     * Restarts the Uptrust server.
     * This method stops the server only if it's running, then starts it again.
     *
     * @return The status of the server after restart attempt
     * @throws IOException if the server cannot be started
     */
    public UptrustServerStatus restartServer() throws IOException {
        logger.info("Restarting Uptrust server...");

        // Stop the server (will only do something if it's running)
        stopServer();

        // Start the process
        Process process = processManager.startProcess();

        // Start monitoring
        processMonitorService.startMonitoring(process);

        // Wait for server to be ready and handle cleanup
        return handleServerStartup();
    }

    /**
     * Stops the Uptrust server gracefully.
     */
    public void stopServer() {
        logger.info("Stopping Uptrust server...");

        // Stop monitoring first
        processMonitorService.stopMonitoring();

        // Stop the process
        processManager.stopProcess();
    }

    /**
     * Shuts down the server during application shutdown.
     */
    @PreDestroy
    public void shutdown() {
        // Spring destroys this bean before the beans it depends on, so the process manager and
        // monitor are still usable here.
        stopServer();
    }

    /**
     * Gets the current status of the Uptrust server.
     *
     * @return The current server status
     */
    public UptrustServerStatus getServerStatus() {
        return statusResolver.getCurrentStatus();
    }

    /**
     * Checks if the server is currently running.
     *
     * @return true if the server process is running, false otherwise
     */
    public boolean isServerRunning() {
        return processManager.isProcessRunning();
    }

    /**
     * Handles the post-startup logic including status checking and file cleanup.
     *
     * @return The resolved server status
     * @throws UptrustServerStatusException if the server failed to start
     */
    private UptrustServerStatus handleServerStartup() throws UptrustServerStatusException {
        // Only RUNNING counts as success. Any other status stops the process and throws, so
        // callers never receive a non-RUNNING status from a start.
        UptrustServerStatus status = statusResolver.waitForServerReady();

        if (status == UptrustServerStatus.RUNNING) {
            logger.info("Uptrust server started successfully, performing file cleanup...");
            // Cleanup runs only after a confirmed healthy start.
            fileCleanupService.cleanupAfterSuccessfulRestart();
            return status;
        } else {
            logger.error("Uptrust server failed to start properly. Status: {}", status);
            // Stopped before throwing so that a failed start does not leave a process running.
            stopServer();
            throw new UptrustServerStatusException(status);
        }
    }
}
