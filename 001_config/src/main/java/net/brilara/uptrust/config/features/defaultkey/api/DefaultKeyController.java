/*
 * A REST controller for default keys under /api/v1/uptrust/defaultkeys. It reads the configured
 * keys, replaces the fallback key for PGP or S/MIME from a multipart upload, and streams a
 * fallback key export as a ZIP download. All key work is delegated to DefaultKeyService.
 * ConfigStateService holds the shared "unapplied changes" flag: a replace sets it, and the read
 * reports it together with the server status, so clients can tell that the edit is saved but not
 * yet in effect.
 */
package net.brilara.uptrust.config.features.defaultkey.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;

import net.brilara.uptrust.config.core.lifecycle.UptrustServerService;
import net.brilara.uptrust.config.features.defaultkey.model.DefaultKeysDto;
import net.brilara.uptrust.config.features.defaultkey.model.FallbackKeyExport;
import net.brilara.uptrust.config.features.defaultkey.model.FallbackKeyRowDto;
import net.brilara.uptrust.config.features.defaultkey.model.FallbackKeyUpdateRequest;
import net.brilara.uptrust.config.features.defaultkey.service.DefaultKeyService;
import net.brilara.uptrust.config.features.keysource.model.KeySourceDto;
import net.brilara.uptrust.config.shared.model.ApiResponse;
import net.brilara.uptrust.config.shared.service.ConfigStateService;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/uptrust/defaultkeys")
@Tag(name = "Default Keys", description = "Fallback and domain key configuration endpoints")
public class DefaultKeyController {
	private final DefaultKeyService defaultKeyService;
	private final ConfigStateService configStateService;
	private final UptrustServerService uptrustServerService;

	/**
	 * Spring injects all three collaborators through this constructor, and the fields are final.
	 */
	public DefaultKeyController(final DefaultKeyService defaultKeyService,
			final ConfigStateService configStateService,
			final UptrustServerService uptrustServerService) {
		this.defaultKeyService = defaultKeyService;
		this.configStateService = configStateService;
		this.uptrustServerService = uptrustServerService;
	}

	@GetMapping
	@Operation(summary = "Get default keys", description = "Retrieves fallback keys, domain keys and the read-only fallback domain list.")
	public ResponseEntity<ApiResponse<DefaultKeysDto>> getDefaultKeys() {
		final DefaultKeysDto defaultKeys = defaultKeyService.getDefaultKeys();
		// The payload is combined with the current unapplied-change flag and the server status, so
		// one GET also tells the client whether it must still apply the configuration.
		return ResponseEntity.ok(ApiResponse.success(defaultKeys, configStateService.hasUnappliedChanges(),
				uptrustServerService.getServerStatus()));
	}

	@PutMapping(value = "/fallbackkeys/{cryptography}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	@Operation(summary = "Replace fallback key", description = "Replaces the configured fallback key file for PGP or S/MIME.")
	public ResponseEntity<ApiResponse<FallbackKeyRowDto>> updateFallbackKey(
			@Parameter(description = "PGP or SMIME", required = true) @PathVariable("cryptography") final KeySourceDto.KeySourceCryptography cryptography,
			@Parameter(description = "Fallback key file and password", required = true) @ModelAttribute final FallbackKeyUpdateRequest request) {
		final FallbackKeyRowDto updated = defaultKeyService.updateFallbackKey(cryptography, request);
		// The flag is set only after the update returns, so an exception from the service leaves
		// it unchanged.
		configStateService.markUnappliedChanges();
		// The flag that GET reads from the state service is passed as a literal true here, since
		// it was just set. No server status is included.
		return ResponseEntity.status(HttpStatus.OK).body(ApiResponse.success(updated, true));
	}

	@GetMapping("/fallbackkeys/{cryptography}/export")
	@Operation(summary = "Export fallback key", description = "Exports the private fallback key material and password as a ZIP file.")
	public ResponseEntity<byte[]> exportFallbackKey(
			@Parameter(description = "PGP or SMIME", required = true) @PathVariable("cryptography") final KeySourceDto.KeySourceCryptography cryptography)
			throws IOException {
		// The service returns both the ZIP bytes and the download file name. An IOException from
		// building them propagates out of the endpoint.
		final FallbackKeyExport export = defaultKeyService.exportFallbackKey(cryptography);
		return ResponseEntity
				.ok()
				.header(HttpHeaders.CONTENT_DISPOSITION,
						ContentDisposition.attachment().filename(export.filename()).build().toString())
				.contentType(MediaType.valueOf("application/zip"))
				.body(export.bytes());
	}
}
