/*
 * Serves the REST endpoints for reading and updating the general Uptrust configuration, delegating
 * storage to GeneralService. Every GET response, found or not, carries the current server status,
 * and a found configuration also carries the unapplied-changes flag from ConfigStateService. A
 * successful PUT flags the shared config state as having unapplied changes, which later GET
 * responses then report.
 */
package net.brilara.uptrust.config.features.general.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import net.brilara.uptrust.config.core.lifecycle.UptrustServerService;
import net.brilara.uptrust.config.features.general.model.UptrustConfigStatusDto;
import net.brilara.uptrust.config.features.general.model.UptrustDto;
import net.brilara.uptrust.config.features.general.service.GeneralService;
import net.brilara.uptrust.config.shared.model.ApiResponse;
import net.brilara.uptrust.config.shared.service.ConfigStateService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Tag(name = "General", description = "Uptrust general configuration management endpoints")
@RequestMapping("/api/v1/uptrust/general")
public class GeneralController {

  private final GeneralService generalService;
  private final ConfigStateService configStateService;
  private final UptrustServerService uptrustServerService;

  @Autowired
  public GeneralController(
      GeneralService generalService,
      ConfigStateService configStateService,
      UptrustServerService uptrustServerService) {
    this.generalService = generalService;
    this.configStateService = configStateService;
    this.uptrustServerService = uptrustServerService;
  }

  @Operation(
      summary = "Get Uptrust configuration",
      description =
          "Retrieves the current Uptrust configuration settings including cryptography "
              + "settings, key management, and server status")
  @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<ApiResponse<UptrustConfigStatusDto>>
      getUptrustConfig() {
    // An empty Optional from the service becomes a 404 with a CONFIG_NOT_FOUND error. Because
    // orElse takes an already-built value, that error response, including its getServerStatus
    // call, is built on every request, even when a configuration is found.
    return generalService
        .getUptrustConfig()
        .map(
            config -> {
              return ResponseEntity.ok(
                  ApiResponse.success(
                      config,
                      configStateService.hasUnappliedChanges(),
                      uptrustServerService.getServerStatus()));
            })
        .orElse(
            ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(
                    ApiResponse.error(
                        "CONFIG_NOT_FOUND", uptrustServerService.getServerStatus())));
  }

  @PutMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(
      summary = "Update Uptrust configuration",
      description =
          "Updates the Uptrust configuration settings. This will mark the configuration "
              + "as having unapplied changes that need to be applied to take effect.")
  public ResponseEntity<ApiResponse<Void>> updateConfig(
      @Parameter(description = "Updated Uptrust configuration data", required = true) @RequestBody
          UptrustDto uptrustDto) {
    // A false result is treated as a missing configuration, so nothing is marked as unapplied and
    // the client gets a 404.
    boolean updated = generalService.updateConfig(uptrustDto);
    if (updated) {
      // Mark that there are unapplied changes
      configStateService.markUnappliedChanges();
      // The unapplied flag is passed as a literal true, not read back from configStateService,
      // because it was set just above. This response carries no server status.
      return ResponseEntity.status(HttpStatus.OK)
          .body(ApiResponse.success(null, true));
    } else {
      // Unlike the GET error, this error response leaves out the server status.
      return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error("CONFIG_NOT_FOUND"));
    }
  }
}
