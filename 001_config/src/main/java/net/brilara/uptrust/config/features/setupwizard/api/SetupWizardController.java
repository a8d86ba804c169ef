package net.brilara.uptrust.config.features.setupwizard.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import net.brilara.uptrust.config.features.setupwizard.model.SetupWizardDto;
import net.brilara.uptrust.config.features.setupwizard.service.SetupWizardService;
import net.brilara.uptrust.config.features.unappliedchanges.model.ApplyChangesResultDto;
import net.brilara.uptrust.config.shared.model.ApiResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API for initial configuration.
 * Handles the setup wizard that collects all required configuration data
 * and automatically saves, validates, and applies it, restarting the server.
 */
@RestController
@RequestMapping("/api/v1/uptrust/setup-wizard")
@Tag(name = "Setup Wizard", description = "Initial configuration wizard endpoints")
public class SetupWizardController {

    private final SetupWizardService setupWizardService;

    @Autowired
    public SetupWizardController(SetupWizardService setupWizardService) {
        this.setupWizardService = setupWizardService;
    }

    /**
     * Checks if initial setup is needed (no configuration exists in database).
     *
     * @return True if setup is needed, false otherwise
     */
    @GetMapping(value = "/is-needed")
    @Operation(
            summary = "Check if setup is needed",
            description = "Returns true if initial configuration has not been completed (no Uptrust configuration in database), false otherwise."
    )
    public ResponseEntity<ApiResponse<Boolean>> isSetupNeeded() {
        // True only while no configuration row exists; the setup POST is rejected once this is
        // false.
        boolean setupNeeded = setupWizardService.isSetupNeeded();
        return ResponseEntity.ok(ApiResponse.success(setupNeeded));
    }

    /**
     * Completes the entire initial setup process in one operation.
     * Processes all configuration data from the setup wizard, validates it,
     * saves it to the database, generates XML files, and restarts the server.
     *
     * If applying the configuration fails after saving, the configuration stays
     * persisted and the response reports the apply failure.
     * 
     * Supports both JSON body and multipart/form-data via @ModelAttribute
     * for keystore/keybox file uploads.
     *
     * @param wizardData Complete wizard data including file uploads
     * @return Result object indicating success or failure with details
     * @throws Exception if setup fails
     */
    @PostMapping(
            consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.MULTIPART_FORM_DATA_VALUE}
    )
    @Operation(
            summary = "Complete initial setup",
            description = "Processes all configuration data from the Setup Wizard, validates it, " +
                    "saves it to the database, generates XML files, and restarts the Uptrust gateway. " +
                    "Supports file uploads for keystore/keybox configurations. " +
                    "If applying the configuration fails, valid setup data is still committed and the response reports the apply failure."
    )
    public ResponseEntity<ApiResponse<ApplyChangesResultDto>> setupInitialConfiguration(
            @Parameter(description = "Complete wizard data from all 6 steps", required = true)
            @ModelAttribute SetupWizardDto wizardData) throws Exception {

        // Throws if configuration already exists or any save step fails, and those exceptions
        // leave this method unhandled. A failed apply does not throw but comes back as a result
        // with success false.
        ApplyChangesResultDto result = setupWizardService.performSetup(wizardData);
        
        // If applying the configuration failed, return error
        if (!result.isSuccess()) {
            // 207 rather than an error status: the configuration stays saved and only applying it
            // failed, so the client must not treat the setup as undone.
            return ResponseEntity.status(HttpStatus.MULTI_STATUS)
                    .body(ApiResponse.error(result.getMessage(), result));
        }
        
        // If the server reported startup errors, return them as error
        if (result.isHasStartupErrors()) {
            // A result can report success and still carry startup errors from the restarted
            // server. This case is also answered with 207 and the error envelope, with the full
            // result attached.
            return ResponseEntity.status(HttpStatus.MULTI_STATUS)
                    .body(ApiResponse.error(result.getMessage(), result));
        }

        // 202 because the restart was set off; the result body tells the client how the apply
        // went.
        return ResponseEntity.status(HttpStatus.ACCEPTED)
                .body(ApiResponse.success(result));
    }
}
