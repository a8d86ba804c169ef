package net.brilara.uptrust.config.features.logging.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Strukturierter Log-Eintrag mit geparsten Feldern
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StructuredLogEntry {
    private String timestamp;        // Zeitstempel des Logs
    private String level;            // Log-Level (INFO, ERROR, WARN, etc.)
    private String logger;           // Logger-Name
    private String content;          // Log-Nachricht (ohne Metadaten)
    private String raw;              // Rohe Log-Zeile

    /**
     * Erstellt einen unformatierten Log-Eintrag (für Zeilen, die nicht geparst werden konnten)
     * 
     * @param rawMessage Die rohe Log-Nachricht
     * @return Ein StructuredLogEntry mit nur dem raw-Feld gesetzt
     */
    public static StructuredLogEntry unparsed(String rawMessage) {
        // Only raw is set. NON_NULL leaves the other fields out of the JSON.
        return StructuredLogEntry.builder()
                .raw(rawMessage)
                .build();
    }

    /**
     * Erstellt einen geparsten Log-Eintrag mit allen Feldern
     * 
     * @return Ein vollständig geparster StructuredLogEntry
     */
    public static StructuredLogEntry parsed(String timestamp, String level, String logger, String content, String raw) {
        // raw keeps the whole original line alongside the split-out parts, so the client can still
        // show it unchanged.
        return StructuredLogEntry.builder()
                .timestamp(timestamp)
                .level(level)
                .logger(logger)
                .content(content)
                .raw(raw)
                .build();
    }
}
