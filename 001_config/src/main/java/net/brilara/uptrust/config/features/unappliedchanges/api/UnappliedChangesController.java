/*
 * Serves two POST endpoints under /api/v1/uptrust that apply or discard pending configuration
 * changes, leaving the work to the apply and discard services. The apply handler turns the service
 * result into an HTTP status: startup errors give 400 with the full result in an error body, and
 * anything else gives 202 with the result. The discard handler returns 200 with no data, together
 * with the server status read from the resolver after discarding. Exceptions thrown by
 * applyChanges are not caught here and leave the handler unchanged.
 */
package net.brilara.uptrust.config.features.unappliedchanges.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import net.brilara.uptrust.config.core.lifecycle.status.ServerStatusResolver;
import net.brilara.uptrust.config.features.unappliedchanges.model.ApplyChangesResultDto;
import net.brilara.uptrust.config.features.unappliedchanges.service.ApplyChangesService;
import net.brilara.uptrust.config.features.unappliedchanges.service.DiscardChangesService;
import net.brilara.uptrust.config.shared.model.ApiResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST-Controller für ausstehende Änderungen.
 */
@RestController
@RequestMapping("/api/v1/uptrust")
@Tag(name = "Unapplied Changes", description = "Unapplied configuration change endpoints")
public class UnappliedChangesController {

    private static final Logger logger = LoggerFactory.getLogger(UnappliedChangesController.class);

    private final ApplyChangesService applyChangesService;
    private final DiscardChangesService discardChangesService;
    private final ServerStatusResolver serverStatusResolver;

    public UnappliedChangesController(ApplyChangesService applyChangesService,
        DiscardChangesService discardChangesService,
        ServerStatusResolver serverStatusResolver) {
        this.applyChangesService = applyChangesService;
        this.discardChangesService = discardChangesService;
        this.serverStatusResolver = serverStatusResolver;
    }

    /**
     * Wendet alle ausstehenden Konfigurationsänderungen an.
     * 
     * @return ApplyChangesResultDto mit Status und optionalen Log-Informationen
     */
    @PostMapping("/apply")
    @Operation(summary = "Apply configuration changes", description = "Applies all pending configuration changes and restarts the gateway service.")
    public ResponseEntity<ApiResponse<ApplyChangesResultDto>> applyChanges() throws Exception {
        logger.info("Received request to apply configuration changes");

        // Any exception from the service propagates out of this method, and no response is built
        // here.
        ApplyChangesResultDto result = applyChangesService.applyChanges();

        // The status code depends only on hasStartupErrors, and the success flag is not read.
        // Errors are checked first, so a result with both errors and warnings gets 400, and its
        // warnings are not logged.
        if (result.isHasStartupErrors()) {
            // successWithIssues sets hasStartupErrors only for a non-null, non-empty list, so
            // size() here is at least 1 for results built that way.
            logger.error("Configuration applied with {} startup error(s)",
                result.getStartupErrorLogs().size());
            // When built by successWithIssues with errors, the message is
            // "APPLY_CONFIG_ERRORS_DETECTED".
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(ApiResponse.error(result.getMessage(), result));
        }

        if (result.isHasStartupWarnings()) {
            logger.warn("Configuration applied with {} startup warning(s)",
                result.getStartupWarningLogs().size());
        } else {
            logger.info("Configuration applied successfully without startup issues");
        }

        // Warnings alone still give 202, with the warning logs carried in the body.
        return ResponseEntity.status(HttpStatus.ACCEPTED)
            .body(ApiResponse.success(result));
    }

    /**
     * Verwirft alle ausstehenden Konfigurationsänderungen.
     */
    @PostMapping("/discard")
    @Operation(summary = "Discard configuration changes", description = "Restores all pending configuration changes without restarting the gateway service.")
    public ResponseEntity<ApiResponse<Void>> discardChanges() {
        discardChangesService.discardChanges();
        // The status is read only after discardChanges returns, so it reflects the state after
        // discarding.
        return ResponseEntity.ok(ApiResponse.success(null, false, serverStatusResolver.getCurrentStatus()));
    }
}
