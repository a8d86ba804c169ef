package net.brilara.uptrust.config.core.lifecycle.process;

import jakarta.annotation.PreDestroy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.brilara.uptrust.config.core.lifecycle.config.LifecycleConfiguration;
import net.brilara.uptrust.config.features.logging.service.LogService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Runs up to two background tasks per process: one copies or discards its output and one waits for its
 * exit code.
 */
@Service
public class ProcessMonitorService {
    private static final Logger logger = LoggerFactory.getLogger(ProcessMonitorService.class);

    private final LogService logService;
    private final LifecycleConfiguration config;
    private final ExecutorService executorService;

    private CompletableFuture<Void> outputMonitorFuture;
    private CompletableFuture<Integer> processMonitorFuture;

    public ProcessMonitorService(LogService logService, LifecycleConfiguration config) {
        this.logService = logService;
        this.config = config;

        // Cached thread pool with named daemon threads for the monitoring tasks
        this.executorService = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            // Daemon threads do not keep the JVM alive if the service is never destroyed.
            t.setDaemon(true);
            t.setName("uptrust-monitor-" + t.getId());
            return t;
        });
    }

    /**
     * Starts monitoring a server process.
     *
     * @param process The process to monitor
     */
    public void startMonitoring(Process process) {
        // A dead or null process is ignored, and any earlier monitoring is left untouched in that
        // case.
        if (process == null || !process.isAlive()) {
            logger.warn("Cannot monitor null or dead process");
            return;
        }

        // Stop any existing monitoring
        stopMonitoring();

        // Start output monitoring if configured
        if (config.isCaptureProcessOutput()) {
            outputMonitorFuture = startOutputMonitoring(process);
        } else {
            outputMonitorFuture = startOutputDraining(process);
        }

        // Start process monitoring (exit code detection)
        processMonitorFuture = startProcessMonitoring(process);
    }

    /**
     * Stops all monitoring operations.
     */
    public void stopMonitoring() {
        // Only unfinished futures are cancelled and cleared. A finished exit watcher stays, so
        // getExitCode can still report its code.
        if (outputMonitorFuture != null && !outputMonitorFuture.isDone()) {
            outputMonitorFuture.cancel(true);
            outputMonitorFuture = null;
        }

        if (processMonitorFuture != null && !processMonitorFuture.isDone()) {
            processMonitorFuture.cancel(true);
            processMonitorFuture = null;
        }
    }

    /**
     * Starts asynchronous monitoring of process output.
     */
    private CompletableFuture<Void> startOutputMonitoring(Process process) {
        return CompletableFuture.runAsync(() -> {
            logger.debug("Starting output monitoring for process");

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                // The interrupt flag is checked between lines. The loop otherwise ends at end of
                // stream, when the process closes its output.
                while (!Thread.currentThread().isInterrupted() &&
                       (line = reader.readLine()) != null) {
                    // Store in log service
                    logService.addLog(line);

                    // Also print to console
                    System.out.println(line);
                }
            } catch (IOException e) {
                // Read errors that follow an interrupt are not reported.
                if (!Thread.currentThread().isInterrupted()) {
                    logger.error("Error reading process output", e);
                }
            }

            logger.debug("Output monitoring stopped");
        }, executorService);
    }

    /**
     * Reads and discards process output so the child never blocks on a full pipe.
     */
    private CompletableFuture<Void> startOutputDraining(Process process) {
        return CompletableFuture.runAsync(() -> {
            try {
                process.getInputStream().transferTo(OutputStream.nullOutputStream());
            } catch (IOException e) {
                logger.debug("Output draining stopped", e);
            }
        }, executorService);
    }

    /**
     * Starts asynchronous monitoring of process exit.
     */
    private CompletableFuture<Integer> startProcessMonitoring(Process process) {
        return CompletableFuture.supplyAsync(() -> {
            logger.debug("Starting process status monitoring");

            try {
                // Holds a pool thread until the process exits.
                int exitCode = process.waitFor();

                if (exitCode != 0) {
                    logger.error("Uptrust server process terminated with exit code: {}", exitCode);
                } else {
                    logger.info("Uptrust server process terminated normally");
                }

                return exitCode;

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.debug("Process monitoring interrupted");
                // -1 marks an interrupted wait, not a code returned by the process.
                return -1;
            }
        }, executorService);
    }

    /**
     * Gets the exit code if the process has terminated.
     */
    public Integer getExitCode() {
        // Returns null while the process is still running, before any monitoring, and when the
        // watcher was cancelled, since getNow then throws and is caught.
        if (processMonitorFuture != null && processMonitorFuture.isDone()) {
            try {
                return processMonitorFuture.getNow(null);
            } catch (Exception e) {
                logger.debug("Could not get exit code", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Cleanup when service is destroyed.
     */
    @PreDestroy
    public void cleanup() {
        stopMonitoring();
        // Interrupts the worker threads. A watcher blocked in waitFor then returns -1.
        executorService.shutdownNow();
    }
}
