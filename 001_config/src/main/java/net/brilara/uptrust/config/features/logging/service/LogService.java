/*
 * Keeps log messages passed to addLog in three in-memory buffers, capped at 1000 of all, 100
 * classed as ERROR and 100 classed as WARN, with the oldest evicted first. A message's level comes
 * from a substring match. When the recent buffer is empty, getRecentLogs reads the tail of
 * uptrust.log from the configured directory instead. The file methods need init to have set the
 * resolved directory first. Every multi-step buffer operation runs while holding that buffer's own
 * monitor.
 */
package net.brilara.uptrust.config.features.logging.service;

import jakarta.annotation.PostConstruct;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.brilara.uptrust.config.features.logging.model.LogEntry;
import net.brilara.uptrust.config.shared.service.ConfigPathService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class LogService {
    /**
     * Caps the recent buffer, and also the number of trailing file lines read by the fallback.
     */
    private static final int RECENT_LOG_COUNT = 1000;
    private static final int ERROR_LOG_CACHE_SIZE = 100;
    private static final int WARNING_LOG_CACHE_SIZE = 100;
    private static final DateTimeFormatter LOG_TIMESTAMP_PATTERN = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private static final String LOG_FILE_NAME = "uptrust.log";

    public enum LogLevel {
        ERROR,
        WARN,
        INFO,
        DEBUG,
        TRACE,
        UNKNOWN
    }

    private final ConfigPathService configPathService;
    private final String logDirectoryRaw;
    /**
     * Stays null until init runs, and getLogFilePath relies on it.
     */
    private Path resolvedLogDirectory;
    private final List<LogEntry> recentLogs;
    private final List<LogEntry> errorLogs;
    private final List<LogEntry> warningLogs;

    public LogService(ConfigPathService configPathService, @Value("${uptrust.log.dir}") String logDirectory) {
        this.configPathService = configPathService;
        this.logDirectoryRaw = logDirectory;
        // A synchronized list locks on itself, so the synchronized blocks below share its lock and
        // make check, remove and add one atomic step.
        this.recentLogs = Collections.synchronizedList(new ArrayList<>());
        this.errorLogs = Collections.synchronizedList(new ArrayList<>());
        this.warningLogs = Collections.synchronizedList(new ArrayList<>());
    }

    @PostConstruct
    void init() {
        // A relative value such as "logs" becomes the normalized working directory plus "logs". An
        // absolute value is used unchanged.
        Path logPath = Paths.get(logDirectoryRaw);
        if (logPath.isAbsolute()) {
            this.resolvedLogDirectory = logPath;
        } else {
            this.resolvedLogDirectory = configPathService.getWorkingDir().resolve(logPath).normalize();
        }
    }

    public void addLog(String message) {
        // The timestamp is the arrival time, not a time parsed from the message. The same entry
        // object is shared by every buffer it enters.
        LogEntry entry = new LogEntry(LocalDateTime.now(), message);
        LogLevel level = detectLogLevel(message);

        synchronized (recentLogs) {
            // Dropping index 0 before adding keeps the size at most 1000, with the oldest entry
            // evicted.
            if (recentLogs.size() >= RECENT_LOG_COUNT) {
                recentLogs.remove(0);
            }
            recentLogs.add(entry);
        }

        // detectLogLevel returns a single level, so an entry goes into at most one of the error
        // and warning buffers.
        if (level == LogLevel.ERROR) {
            synchronized (errorLogs) {
                if (errorLogs.size() >= ERROR_LOG_CACHE_SIZE) {
                    errorLogs.remove(0);
                }
                errorLogs.add(entry);
            }
        }

        if (level == LogLevel.WARN) {
            synchronized (warningLogs) {
                if (warningLogs.size() >= WARNING_LOG_CACHE_SIZE) {
                    warningLogs.remove(0);
                }
                warningLogs.add(entry);
            }
        }
    }

    private LogLevel detectLogLevel(String message) {
        if (message == null) return LogLevel.UNKNOWN;
        
        // The check order decides mixed text. "WARN retry after ERROR" contains "ERROR", so it
        // counts as ERROR. The match is case-sensitive and can occur anywhere, including inside
        // the message body.
        if (message.contains("ERROR")) return LogLevel.ERROR;
        if (message.contains("WARN")) return LogLevel.WARN;
        if (message.contains("INFO")) return LogLevel.INFO;
        if (message.contains("DEBUG")) return LogLevel.DEBUG;
        if (message.contains("TRACE")) return LogLevel.TRACE;
        return LogLevel.UNKNOWN;
    }
    
    /**
     * Liefert die letzten Log-Einträge
     */
    public List<LogEntry> getRecentLogs() {
        synchronized (recentLogs) {
            // Callers get a copy, so they can iterate it without holding the lock. The file is
            // read only while the buffer is empty, and its lines are not stored back into the
            // buffer.
            if (!recentLogs.isEmpty()) {
                return new ArrayList<>(recentLogs);
            }
        }

        // Fallback: Log-Datei lesen, falls nötig
        return readRecentLogsFromFile();
    }
    
    /**
     * Liefert einen Stream auf die komplette Log-Datei
     * 
     * @return InputStream für die Log-Datei
     * @throws IOException Wenn die Log-Datei nicht gelesen werden kann
     */
    public InputStream getLogFileStream() throws IOException {
        Path logFile = getLogFilePath();
        // A missing file surfaces as FileNotFoundException, which is an IOException. The caller
        // must close the returned stream.
        if (!Files.exists(logFile)) {
            throw new FileNotFoundException("Log file not found: " + logFile);
        }
        return Files.newInputStream(logFile);
    }

    private List<LogEntry> readRecentLogsFromFile() {
        try {
            Path logFile = getLogFilePath();
            if (!Files.exists(logFile)) {
                return Collections.emptyList();
            }
            // Liest die ganze Datei und übernimmt nur die letzten N Zeilen
            List<String> lines = Files.readAllLines(logFile);
            if (lines.isEmpty() ) {
                return Collections.emptyList();
            }
            // Keeps the last 1000 lines: 2500 lines skip 1500, and 300 lines skip none. Lines that
            // fail to parse are dropped, so the result can be shorter.
            return lines.stream()
                    .skip(Math.max(0, lines.size() - RECENT_LOG_COUNT))
                    .map(this::parseLogLine)
                    .filter(entry -> entry != null)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            // A read error gives the same empty result as a missing file.
            return Collections.emptyList();
        }
    }

    private LogEntry parseLogLine(String line) {
        try {
            // Versuche Zeitstempel zu parsen (Format: HH:mm:ss.SSS am Anfang der Zeile)
            String timestampStr = line.substring(0, 12);
            // Only the time of day comes from the line, and the date is today's. "14:03:07.250
            // [INFO ] ..." gives today at 14:03:07 with nano 250 × 1,000,000. Lines shorter than
            // 12 characters, or with non-digits at those positions, throw and become null.
            LocalDateTime timestamp = LocalDateTime.now()
                .withHour(Integer.parseInt(timestampStr.substring(0, 2)))
                .withMinute(Integer.parseInt(timestampStr.substring(3, 5)))
                .withSecond(Integer.parseInt(timestampStr.substring(6, 8)))
                .withNano(Integer.parseInt(timestampStr.substring(9)) * 1_000_000);
            // The stored message is the whole line, timestamp included.
            return new LogEntry(timestamp, line);
        } catch (Exception e) {
            // Ignoriere fehlerhafte Zeilen
            return null;
        }
    }

    private Path getLogFilePath() {
        return resolvedLogDirectory.resolve(LOG_FILE_NAME);
    }

    public List<LogEntry> getErrorLogsAfterTimestamp(LocalDateTime since) {
        List<LogEntry> result = new ArrayList<>();
        synchronized (errorLogs) {
            for (LogEntry entry : errorLogs) {
                // The test is strict, so an entry stamped exactly at since is left out. Results
                // keep their insertion order.
                if (entry.getTimestamp().isAfter(since)) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    public List<LogEntry> getWarningLogsAfterTimestamp(LocalDateTime since) {
        List<LogEntry> result = new ArrayList<>();
        synchronized (warningLogs) {
            for (LogEntry entry : warningLogs) {
                if (entry.getTimestamp().isAfter(since)) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    public List<LogEntry> getAllErrorLogs() {
        synchronized (errorLogs) {
            // Returns a copy taken under the lock.
            return new ArrayList<>(errorLogs);
        }
    }

    public List<LogEntry> getAllWarningLogs() {
        synchronized (warningLogs) {
            return new ArrayList<>(warningLogs);
        }
    }

    public void clearErrorLogs() {
        // Clears only the error buffer. The same entries stay in the recent buffer.
        synchronized (errorLogs) {
            errorLogs.clear();
        }
    }

    public void clearWarningLogs() {
        synchronized (warningLogs) {
            warningLogs.clear();
        }
    }
}
