/*
 * Exposes REST endpoints that read and replace the stored license. Each endpoint hands the work to
 * LicenseService and wraps the result in an ApiResponse that also says whether configuration
 * changes are pending. A successful update records pending changes in ConfigStateService, so later
 * reads report them.
 */
package net.brilara.uptrust.config.features.license.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import net.brilara.uptrust.config.core.lifecycle.UptrustServerService;
import net.brilara.uptrust.config.features.license.model.LicenseDataDto;
import net.brilara.uptrust.config.features.license.service.LicenseService;
import net.brilara.uptrust.config.shared.model.ApiResponse;
import net.brilara.uptrust.config.shared.service.ConfigStateService;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/uptrust/license")
@Tag(name = "License", description = "License management endpoints")
public class LicenseController {

	private final LicenseService licenseService;

	private final ConfigStateService configStateService;

	private final UptrustServerService uptrustServerService;

	public LicenseController(final LicenseService licenseService, final ConfigStateService configStateService,
			final UptrustServerService uptrustServerService) {
		this.licenseService = licenseService;
		this.configStateService = configStateService;
		this.uptrustServerService = uptrustServerService;
	}

	@GetMapping
	@Operation(summary = "Get current license configuration with decoded information")
	public ResponseEntity<ApiResponse<LicenseDataDto>> getCurrentLicense() {
		LicenseDataDto licenseData = licenseService.getCurrentLicense();

		// The pending flag and the server status are read at request time, so the response
		// reflects state left by any earlier PUT.
		return ResponseEntity
				.ok(ApiResponse.success(licenseData, configStateService.hasUnappliedChanges(), uptrustServerService.getServerStatus()));
	}

	@PutMapping
	@Operation(summary = "Update license configuration")
	public ResponseEntity<ApiResponse<LicenseDataDto>> updateLicense(@RequestBody LicenseDataDto licenseRequestDto) {
		LicenseDataDto response = licenseService.updateLicense(licenseRequestDto);
		// This runs only after updateLicense returns. If the update throws, the pending-changes
		// flag stays as it was.
		configStateService.markUnappliedChanges();
		// The flag is passed as a literal true because the change was just marked. Unlike the GET
		// path, no server status is supplied here.
		return ResponseEntity.ok(ApiResponse.success(response, true));
	}
}
