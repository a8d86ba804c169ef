/*
 * Exposes one POST endpoint that runs the apply operation and turns its result into an HTTP
 * status. The ApplyResultDto returned by the service decides the branch. Startup errors give 400,
 * with the result wrapped by ApiResponse.error. Any other result gives 202, with
 * ApiResponse.success, and warnings are only logged. Exceptions thrown by the service pass
 * straight out of the method, which declares throws Exception.
 */
package net.brilara.uptrust.config.features.applychanges.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import net.brilara.uptrust.config.features.applychanges.model.ApplyResultDto;
import net.brilara.uptrust.config.features.applychanges.service.ApplyService;
import net.brilara.uptrust.config.shared.model.ApiResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/uptrust/apply")
@Tag(name = "Apply Changes", description = "Configuration change application endpoints")
public class ApplyController {

    private final static Logger logger = LoggerFactory.getLogger(ApplyController.class);
    private final ApplyService applyService;

    @Autowired
    public ApplyController(ApplyService applyService) {
        this.applyService = applyService;
    }

    /**
     * Takes no request body or parameters, so each call writes and restarts from whatever
     * configuration the service finds stored at that moment.
     */
    @PostMapping
    @Operation(
        summary = "Apply configuration changes",
        description = "Applies all pending configuration changes to the Uptrust gateway. " +
                     "This will restart the gateway service to activate the new configuration. " +
                     "Returns information about the operation including any startup errors or warnings."
    )
    public ResponseEntity<ApiResponse<ApplyResultDto>> applyChanges() throws Exception {
        logger.info("Received request to apply configuration changes");

        ApplyResultDto result = applyService.applyChanges();

        // Return 400 if there are startup errors, 202 otherwise
        if (result.isHasStartupErrors()) {
            logger.error("Configuration applied with {} startup error(s)", 
                        result.getStartupErrorLogs().size());
            // The full result stays in the body on 400, so clients still get the parsed error and
            // warning entries; its success flag is true here, because the service builds every
            // issue result with successWithIssues.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(ApiResponse.error(result.getMessage(), result));
        }

        // Log warnings if any, but still return success
        if (result.isHasStartupWarnings()) {
            logger.warn("Configuration applied with {} startup warning(s)", 
                       result.getStartupWarningLogs().size());
        }

        // Reached only when there are no startup errors, since the error branch has already
        // returned, so this logs only for a result with neither errors nor warnings.
        if (!result.isHasStartupErrors() && !result.isHasStartupWarnings()) {
            logger.info("Configuration applied successfully without startup issues");
        }

        // 202 Accepted covers both clean and warning-only results; in the warning case the entries
        // are still visible in the body's startupWarningLogs.
        return ResponseEntity.status(HttpStatus.ACCEPTED)
                .body(ApiResponse.success(result));
    }

}
