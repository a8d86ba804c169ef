package net.brilara.uptrust.config.features.smtpimap.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import net.brilara.uptrust.config.core.lifecycle.UptrustServerService;
import net.brilara.uptrust.config.features.smtpimap.model.SmtpImapConfigDto;
import net.brilara.uptrust.config.features.smtpimap.service.SmtpImapService;
import net.brilara.uptrust.config.shared.model.ApiResponse;
import net.brilara.uptrust.config.shared.service.ConfigStateService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * SMTP/IMAP Configuration API Controller
 * 
 * <p>REST controller for managing unified SMTP and IMAP server configuration.
 * 
 * <p>Endpoints:
 * <ul>
 *   <li>GET /api/v1/uptrust/smtp-imap-config - Retrieve current SMTP/IMAP configuration</li>
 *   <li>PUT /api/v1/uptrust/smtp-imap-config - Update SMTP/IMAP configuration</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1/uptrust/smtp-imap-config")
@Tag(name = "SMTP/IMAP Configuration", description = "SMTP and IMAP server configuration management endpoints")
public class SmtpImapController {

  /**
   * All three collaborators are injected once through the constructor and never reassigned.
   */
  private final SmtpImapService smtpImapService;
  private final ConfigStateService configStateService;
  private final UptrustServerService uptrustServerService;

  @Autowired
  public SmtpImapController(SmtpImapService smtpImapService, ConfigStateService configStateService,
      UptrustServerService uptrustServerService) {
    this.smtpImapService = smtpImapService;
    this.configStateService = configStateService;
    this.uptrustServerService = uptrustServerService;
  }

  /**
   * Retrieves the current SMTP/IMAP configuration.
   * 
   * @return SMTP/IMAP configuration with server status and change indicators
   */
  @GetMapping
  @Operation(summary = "Get SMTP/IMAP configuration", description = "Retrieves the current SMTP and IMAP server configuration including host, port, and TLS settings for both protocols.")
  public ResponseEntity<ApiResponse<SmtpImapConfigDto>> getSmtpImapConfig() {
    // The response carries whether stored changes are still unapplied and the current server
    // status, so a client can tell saved settings from those in effect.
    SmtpImapConfigDto config = smtpImapService.getSmtpImapConfig();
    return ResponseEntity.ok(
        ApiResponse.success(config, configStateService.hasUnappliedChanges(), uptrustServerService.getServerStatus()));
  }

  /**
   * Updates the SMTP/IMAP configuration.
   * 
   * <p>Stores the configuration and marks that changes are pending.
   * 
   * @param smtpImapConfig The SMTP/IMAP configuration data to update
   * @return Updated SMTP/IMAP configuration
   */
  @PutMapping
  @Operation(summary = "Update SMTP/IMAP configuration", description = "Updates the SMTP and IMAP server configuration with new host, port, and TLS settings for both protocols.")
  public ResponseEntity<ApiResponse<SmtpImapConfigDto>> updateSmtpImapConfig(@Parameter(description = "Updated SMTP and IMAP configuration data", required = true) @RequestBody SmtpImapConfigDto smtpImapConfig) {

    // The update runs first, so if it throws, the pending flag is never set and the
    // unapplied-changes state stays as it was.
    SmtpImapConfigDto updatedConfig = smtpImapService.updateSmtpImapConfig(smtpImapConfig);

    // Mark that we have unapplied changes
    configStateService.markUnappliedChanges();

    // The pending flag is passed as true directly because it was just set above; unlike the GET,
    // this response carries no server status.
    return ResponseEntity.ok(ApiResponse.success(updatedConfig, true));
  }

}
