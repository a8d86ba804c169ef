/*
 * Carries the outcome of one apply run: a success flag, flags for startup errors and warnings, the
 * parsed log entries behind those flags, and a message for the client. Three static factories
 * build the usual shapes. Each factory fills both lists with non-null values, so callers such as
 * the controller can call size() on them without a null check.
 */
package net.brilara.uptrust.config.features.applychanges.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.brilara.uptrust.config.infrastructure.logging.StructuredLogEntry;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApplyResultDto {

    private boolean success;
    private boolean hasStartupErrors;
    private boolean hasStartupWarnings;
    private List<StructuredLogEntry> startupErrorLogs;
    private List<StructuredLogEntry> startupWarningLogs;
    private String message;

    /**
     * Creates a successful result with no errors or warnings
     */
    public static ApplyResultDto success() {
        return ApplyResultDto.builder()
                .success(true)
                .hasStartupErrors(false)
                .hasStartupWarnings(false)
                .startupErrorLogs(List.of())
                .startupWarningLogs(List.of())
                .message("Configuration applied successfully")
                .build();
    }

    /**
     * Creates a successful result but with startup errors or warnings
     */
    public static ApplyResultDto successWithIssues(List<StructuredLogEntry> errorLogs, List<StructuredLogEntry> warningLogs) {
        // A null list and an empty list both count as no issues; with both empty, the result
        // matches success() field for field.
        boolean hasErrors = errorLogs != null && !errorLogs.isEmpty();
        boolean hasWarnings = warningLogs != null && !warningLogs.isEmpty();

        String message;
        // Errors take precedence over warnings: one error with three warnings still gives the
        // error message, while hasStartupWarnings stays true.
        if (hasErrors) {
            message = "APPLY_CONFIG_ERRORS_DETECTED";
        } else if (hasWarnings) {
            message = "Configuration applied successfully with warnings. Please check the logs.";
        } else {
            message = "Configuration applied successfully";
        }

        return ApplyResultDto.builder()
                .success(true)
                .hasStartupErrors(hasErrors)
                .hasStartupWarnings(hasWarnings)
                .startupErrorLogs(errorLogs != null ? errorLogs : List.of())
                .startupWarningLogs(warningLogs != null ? warningLogs : List.of())
                .message(message)
                .build();
    }

    /**
     * Creates a failure result with the given message
     */
    public static ApplyResultDto failure(String message) {
        // Both issue flags are false and both lists are empty, so a failure result carries its
        // meaning only through success=false and the given message.
        return ApplyResultDto.builder()
                .success(false)
                .hasStartupErrors(false)
                .hasStartupWarnings(false)
                .startupErrorLogs(List.of())
                .startupWarningLogs(List.of())
                .message(message)
                .build();
    }

}
