package net.brilara.uptrust.config.features.unappliedchanges.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.brilara.uptrust.config.features.logging.model.StructuredLogEntry;

/**
 * DTO für das Ergebnis des Apply-Changes-Vorgangs.
 * 
 * Enthält Informationen über die Ausführung des Apply-Vorgangs
 * sowie Startup-Logs des Gateway-Services (wenn verfügbar).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ApplyChangesResultDto {
    
    /**
     * Gibt an, ob der Apply-Vorgang erfolgreich abgeschlossen wurde.
     */
    private boolean success;
    
    /**
     * Gibt an, ob Startup-Fehler (ERROR-Level Logs) erkannt wurden.
     */
    private boolean hasStartupErrors;
    
    /**
     * Gibt an, ob Startup-Warnungen (WARN-Level Logs) erkannt wurden.
     */
    private boolean hasStartupWarnings;
    
    /**
     * Liste von ERROR-Level Log-Einträgen,
     * die während des Gateway-Service Startups gefunden wurden.
     * 
     * Wird null oder leer sein, wenn keine Fehler erkannt wurden.
     */
    private List<StructuredLogEntry> startupErrorLogs;
    
    /**
     * Liste von WARN-Level Log-Einträgen,
     * die während des Gateway-Service Startups gefunden wurden.
     * 
     * Wird null oder leer sein, wenn keine Warnungen erkannt wurden.
     */
    private List<StructuredLogEntry> startupWarningLogs;
    
    /**
     * Informative Nachricht über das Ergebnis des Apply-Vorgangs.
     */
    private String message;
    
    /**
     * Factory-Methode für erfolgreiche Ausführung ohne Startup-Logs.
     * 
     * @return ApplyChangesResultDto mit success=true
     */
    public static ApplyChangesResultDto success() {
        // No message is set, so getMessage() returns null for this result.
        return ApplyChangesResultDto.builder()
            .success(true)
            .hasStartupErrors(false)
            .hasStartupWarnings(false)
            .startupErrorLogs(List.of())
            .startupWarningLogs(List.of())
            .build();
    }
    
    /**
     * Factory-Methode für erfolgreiche Ausführung mit Startup-Logs.
     * 
     * @param errorLogs Liste der ERROR-Level Logs (können leer sein)
     * @param warningLogs Liste der WARN-Level Logs (können leer sein)
     * @return ApplyChangesResultDto mit success=true
     */
    public static ApplyChangesResultDto successWithIssues(List<StructuredLogEntry> errorLogs,
        List<StructuredLogEntry> warningLogs) {
        // A null list and an empty list count the same, and neither raises a flag.
        boolean hasErrors = errorLogs != null && !errorLogs.isEmpty();
        boolean hasWarnings = warningLogs != null && !warningLogs.isEmpty();
        
        return ApplyChangesResultDto.builder()
            .success(true)
            .hasStartupErrors(hasErrors)
            .hasStartupWarnings(hasWarnings)
            .startupErrorLogs(errorLogs != null ? errorLogs : List.of())
            .startupWarningLogs(warningLogs != null ? warningLogs : List.of())
            .message(hasErrors ? "APPLY_CONFIG_ERRORS_DETECTED" : null)
            .build();
    }
    
    /**
     * Factory-Methode für fehlgeschlagene Ausführung.
     * 
     * @param message Fehlermeldung
     * @return ApplyChangesResultDto mit success=false
     */
    public static ApplyChangesResultDto failure(String message) {
        // The outcome is carried only by success and message. Both startup flags are false and
        // both lists are empty.
        return ApplyChangesResultDto.builder()
            .success(false)
            .hasStartupErrors(false)
            .hasStartupWarnings(false)
            .startupErrorLogs(List.of())
            .startupWarningLogs(List.of())
            .message(message)
            .build();
    }
}
