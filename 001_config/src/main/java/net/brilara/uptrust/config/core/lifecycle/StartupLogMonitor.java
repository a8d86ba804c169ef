package net.brilara.uptrust.config.core.lifecycle;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.brilara.uptrust.config.features.logging.model.LogEntry;
import net.brilara.uptrust.config.features.logging.service.LogService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Turns LogService entries into message strings. A failed lookup is logged and returned as an
 * empty list, so an empty result does not prove that nothing was logged.
 */
@Service
public class StartupLogMonitor {
    private static final Logger logger = LoggerFactory.getLogger(StartupLogMonitor.class);

    private final LogService logService;

    public StartupLogMonitor(LogService logService) {
        this.logService = logService;
    }

    /**
     * Gets all error logs that occurred after the specified timestamp.
     *
     * @param startTime The timestamp to check logs after
     * @return List of error log messages as strings
     */
    public List<String> getErrorLogsSince(LocalDateTime startTime) {
        logger.debug("Checking for error logs since: {}", startTime);

        try {
            List<LogEntry> errorEntries = logService.getErrorLogsAfterTimestamp(startTime);
            List<String> errorLogs = errorEntries.stream()
                .map(LogEntry::getMessage)
                .collect(Collectors.toList());

            if (!errorLogs.isEmpty()) {
                logger.info("Found {} error log(s) during startup", errorLogs.size());
            }

            return errorLogs;
        } catch (Exception e) {
            logger.warn("Failed to check for startup error logs", e);
            return new ArrayList<>();
        }
    }

    /**
     * Gets all warning logs that occurred after the specified timestamp.
     *
     * @param startTime The timestamp to check logs after
     * @return List of warning log messages as strings
     */
    public List<String> getWarningLogsSince(LocalDateTime startTime) {
        logger.debug("Checking for warning logs since: {}", startTime);

        try {
            List<LogEntry> warningEntries = logService.getWarningLogsAfterTimestamp(startTime);
            List<String> warningLogs = warningEntries.stream()
                .map(LogEntry::getMessage)
                .collect(Collectors.toList());

            if (!warningLogs.isEmpty()) {
                logger.info("Found {} warning log(s) during startup", warningLogs.size());
            }

            return warningLogs;
        } catch (Exception e) {
            logger.warn("Failed to check for startup warning logs", e);
            return new ArrayList<>();
        }
    }

    /**
     * Runs the given operation and collects the errors and warnings logged meanwhile.
     *
     * @param operation The operation to run while capturing logs
     * @return StartupLogResult containing all errors and warnings
     */
    public StartupLogResult captureLogsDuring(Runnable operation) {
        // Taken before the operation runs so that whatever it logs falls after this instant.
        LocalDateTime startTime = LocalDateTime.now();

        // Execute the operation
        try {
            // If the operation throws, the pause in finally still runs, then the exception
            // propagates and no logs are collected.
            operation.run();
        } finally {
            // Give logs a moment to be written and processed
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and logs are still collected, just without the
                // full pause.
                Thread.currentThread().interrupt();
            }
        }

        // Collect any errors or warnings
        List<String> errorLogs = getErrorLogsSince(startTime);
        List<String> warningLogs = getWarningLogsSince(startTime);

        return new StartupLogResult(errorLogs, warningLogs);
    }

    /**
     * Result object containing captured startup logs.
     */
    public static class StartupLogResult {
        private final List<String> errorLogs;
        private final List<String> warningLogs;

        public StartupLogResult(List<String> errorLogs, List<String> warningLogs) {
            // Null lists become empty so the has* checks never hit a null. The lists are stored
            // and returned as given.
            this.errorLogs = errorLogs != null ? errorLogs : new ArrayList<>();
            this.warningLogs = warningLogs != null ? warningLogs : new ArrayList<>();
        }

        public List<String> getErrorLogs() {
            return errorLogs;
        }

        public List<String> getWarningLogs() {
            return warningLogs;
        }

        public boolean hasErrors() {
            return !errorLogs.isEmpty();
        }

        public boolean hasWarnings() {
            return !warningLogs.isEmpty();
        }

        public boolean hasIssues() {
            return hasErrors() || hasWarnings();
        }
    }
}
