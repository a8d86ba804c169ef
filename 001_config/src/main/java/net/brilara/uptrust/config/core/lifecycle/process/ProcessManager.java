/*
 * Launches the server JAR as a child JVM and stops it, keeping the single child in one field that
 * every public method reads under the object's lock. startProcess refuses to run while a child is
 * alive, resolves the JAR against the working directory, and passes that directory and a logback
 * file as system properties. stopProcess requests exit, waits the configured graceful timeout,
 * then kills the child forcibly.
 */
package net.brilara.uptrust.config.core.lifecycle.process;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import net.brilara.uptrust.config.core.lifecycle.config.LifecycleConfiguration;
import net.brilara.uptrust.config.shared.service.ConfigPathService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ProcessManager {
    private static final Logger logger = LoggerFactory.getLogger(ProcessManager.class);

    /**
     * Null before the first start and after a stop; it can also hold a child that has since
     * exited, which isProcessRunning treats as not running.
     */
    private Process serverProcess;
    private final String serverJarPath;
    private final ConfigPathService configPathService;
    private final LifecycleConfiguration lifecycleConfig;

    public ProcessManager(@Value("${uptrust.gateway.path}") String serverJarPath,
                         ConfigPathService configPathService,
                         LifecycleConfiguration lifecycleConfig) {
        this.serverJarPath = serverJarPath;
        this.configPathService = configPathService;
        this.lifecycleConfig = lifecycleConfig;
    }

    /**
     * Starts the Uptrust server process.
     *
     * @return The started process
     * @throws IOException if the process cannot be started
     */
    public synchronized Process startProcess() throws IOException {
        // Unchecked, so callers that only catch IOException see it propagate.
        if (isProcessRunning()) {
            throw new IllegalStateException("Server process is already running");
        }

        Path workingDirectory = configPathService.getWorkingDir();
        Path resolvedConfigPath = configPathService.getConfigPath();
        Path jarPathObj = Paths.get(serverJarPath);

        // A relative path resolves against the working directory: lib/server.jar under /opt/app
        // becomes /opt/app/lib/server.jar, with normalize removing . and .. segments.
        Path resolvedJarPath = jarPathObj.isAbsolute() ? jarPathObj : workingDirectory.resolve(jarPathObj).normalize();
        logger.info("Starting Uptrust server process with JAR: {}", resolvedJarPath);
        logger.info("Working directory: {}", workingDirectory);
        logger.info("Config path: {}", resolvedConfigPath);

        if (!Files.exists(resolvedJarPath)) {
            throw new IOException("Server JAR file does not exist: " + resolvedJarPath);
        }

        ProcessBuilder processBuilder = createProcessBuilder(resolvedJarPath, workingDirectory, resolvedConfigPath);

        // If start throws, the field keeps its earlier null or exited process.
        serverProcess = processBuilder.start();
        logger.debug("Server process started with PID: {}", serverProcess.pid());

        return serverProcess;
    }

    /**
     * Stops the Uptrust server process gracefully with fallback to forceful
     * termination.
     */
    public synchronized void stopProcess() {
        // Returns without clearing the field when the child has already exited.
        if (!isProcessRunning()) {
            return;
        }

        long timeoutMs = lifecycleConfig.getGracefulShutdownTimeoutMs();
        logger.info("Stopping Uptrust server process (graceful timeout: {}ms)", timeoutMs);

        try {
            // First attempt: graceful shutdown
            serverProcess.destroy();

            // Returns false if the child is still alive after the timeout; with the default 30000
            // ms plus the 5 s forced wait below, a stop can hold the lock for about 35 s.
            boolean exited = serverProcess.waitFor(timeoutMs, TimeUnit.MILLISECONDS);

            if (!exited) {
                logger.warn("Server process did not exit within {}ms, forcing shutdown", timeoutMs);
                serverProcess.destroyForcibly();
                // Give it a bit more time to actually die
                serverProcess.waitFor(5, TimeUnit.SECONDS);
            } else {
                logger.info("Server process stopped gracefully");
            }

        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the forced kill below is not waited on.
            Thread.currentThread().interrupt();
            logger.warn("Interrupted while waiting for process termination, forcing shutdown");
            serverProcess.destroyForcibly();
        }

        // Cleared even when the forced kill has not been confirmed.
        serverProcess = null;
    }

    /**
     * Checks if the server process is currently running.
     *
     * @return true if the process exists and is alive, false otherwise
     */
    public synchronized boolean isProcessRunning() {
        return serverProcess != null && serverProcess.isAlive();
    }

    /**
     * Gets the current server process if it exists.
     *
     * @return The process or null if not running
     */
    public synchronized Process getProcess() {
        return isProcessRunning() ? serverProcess : null;
    }

    /**
     * Creates the ProcessBuilder with the appropriate configuration.
     */
    private ProcessBuilder createProcessBuilder(Path jarPath, Path workingDirectory, Path configPath) {
        // Expects logback.xml directly inside the config directory.
        String logbackPath = configPath.resolve("logback.xml").toString();

        // The java command is looked up on this process's PATH.
        ProcessBuilder pb = new ProcessBuilder(
            "java",
            "-Dworking.directory=" + workingDirectory.toAbsolutePath(),
            "-Dlogback.configurationFile=" + logbackPath,
            "-jar",
            jarPath.toString()
        );

        pb.directory(workingDirectory.toFile());
        // Stdout and stderr arrive as one stream, which ProcessMonitorService reads or drains.
        pb.redirectErrorStream(true); // Merge stderr into stdout

        return pb;
    }
}
