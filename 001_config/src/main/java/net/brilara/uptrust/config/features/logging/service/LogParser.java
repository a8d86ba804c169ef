package net.brilara.uptrust.config.features.logging.service;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.brilara.uptrust.config.features.logging.model.LogEntry;
import net.brilara.uptrust.config.features.logging.model.StructuredLogEntry;

import org.springframework.stereotype.Component;

/**
 * Parser für Log-Einträge zur strukturierten Darstellung
 */
@Component
public class LogParser {

    /**
     * Expects "HH:mm:ss.SSS [LEVEL] logger - message". For example, "12:00:01.250 [INFO ] a.b.C -
     * started" gives level "INFO", logger "a.b.C" and content "started". The logger group cannot
     * hold '-', so the first hyphen after the level ends it.
     */
    private static final Pattern LOG_PATTERN = Pattern.compile("(\\d{2}:\\d{2}:\\d{2}\\.\\d{3})\\s+\\[(\\w+)\\s*\\]\\s+([^-]+)-\\s*(.*)");
    
    /**
     * Parst eine Log-Zeile in einen strukturierten Eintrag
     * 
     * @param logMessage Die rohe Log-Nachricht
     * @return Einen StructuredLogEntry oder einen unformatierten Eintrag
     */
    public StructuredLogEntry parseLogMessage(String logMessage) {
        if (logMessage == null || logMessage.isEmpty()) {
            // Null and empty input both give an entry whose raw is the empty string.
            return StructuredLogEntry.unparsed("");
        }
        
        Matcher matcher = LOG_PATTERN.matcher(logMessage);
        // find() rather than matches(), so text before the timestamp is allowed and skipped.
        if (matcher.find()) {
            String timestamp = matcher.group(1);
            String level = matcher.group(2).trim();
            String logger = matcher.group(3).trim();
            String content = matcher.group(4);
            
            return StructuredLogEntry.parsed(timestamp, level, logger, content, logMessage);
        }
        
        return StructuredLogEntry.unparsed(logMessage);
    }
    
    /**
     * Parst eine Liste von Log-Nachrichten in strukturierte Einträge
     * 
     * @param logMessages Liste von Log-Nachrichten
     * @return Liste von StructuredLogEntry-Objekten
     */
    public List<StructuredLogEntry> parseLogMessages(List<String> logMessages) {
        if (logMessages == null) {
            return List.of();
        }
        
        return logMessages.stream()
                .map(this::parseLogMessage)
                .collect(Collectors.toList());
    }
    
    /**
     * Parst eine Liste von LogEntry-Objekten in strukturierte Einträge
     * 
     * @param logEntries Liste von LogEntry-Objekten
     * @return Liste von StructuredLogEntry-Objekten
     */
    public List<StructuredLogEntry> parseLogEntries(List<LogEntry> logEntries) {
        if (logEntries == null) {
            return List.of();
        }
        
        // Only the message is parsed. The entry's own timestamp is not carried over.
        return logEntries.stream()
                .map(entry -> parseLogMessage(entry.getMessage()))
                .collect(Collectors.toList());
    }
}
