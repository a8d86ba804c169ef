package net.brilara.uptrust.config.features.keysource.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import net.brilara.uptrust.config.core.lifecycle.UptrustServerService;
import net.brilara.uptrust.config.features.keysource.model.KeySourceDto;
import net.brilara.uptrust.config.features.keysource.service.KeySourceService;
import net.brilara.uptrust.config.shared.model.ApiResponse;
import net.brilara.uptrust.config.shared.service.ConfigStateService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for key source configuration endpoints.
 * Provides operations for CRUD operations and priority management of key sources.
 */
@RestController
@RequestMapping("/api/v1/uptrust/keysources")
@Tag(name = "Key Sources", description = "Key source configuration management endpoints")
public class KeySourceController {

    private final KeySourceService keySourceService;
    private final ConfigStateService configStateService;
    private final UptrustServerService uptrustServerService;

    /**
     * Constructs the controller with required services.
     * 
     * @param keySourceService Service for key source operations
     * @param configStateService Service for managing configuration state
     * @param uptrustServerService Service for managing server lifecycle
     */
    @Autowired
    public KeySourceController(KeySourceService keySourceService, ConfigStateService configStateService, UptrustServerService uptrustServerService) {
        this.keySourceService = keySourceService;
        this.configStateService = configStateService;
        this.uptrustServerService = uptrustServerService;
    }

    /**
     * Retrieves all configured key sources with their current priority order.
     * 
     * @return List of all key sources
     */
    @GetMapping
    @Operation(
        summary = "Get all key sources",
        description = "Retrieves all configured key sources with their current priority order and configuration details"
    )
    public ResponseEntity<ApiResponse<List<KeySourceDto>>> getKeySources() {
        List<KeySourceDto> keySources = keySourceService.getAllKeySources();
        // Only this read reports the real unapplied-changes flag and the server status. The
        // mutating endpoints below pass true and no status.
        return ResponseEntity.ok(ApiResponse.success(keySources, configStateService.hasUnappliedChanges(), uptrustServerService.getServerStatus()));
    }

    /**
     * Creates a new key source configuration.
     * Automatically assigns the next available priority.
     * 
     * @param keySource Key source configuration to create
     * @return ResponseEntity containing the created key source with assigned ID and priority
     */
    @PostMapping(consumes = org.springframework.http.MediaType.MULTIPART_FORM_DATA_VALUE)
    @Operation(
        summary = "Create new key source",
        description = "Creates a new key source configuration. Supports file uploads for keystore files and automatically assigns priority based on existing key sources."
    )
    public ResponseEntity<ApiResponse<KeySourceDto>> addKeySource(
            @Parameter(description = "Key source configuration data with optional file upload")
            @ModelAttribute KeySourceDto keySource) {
        // The DTO is bound from multipart form fields rather than a JSON body, which lets a
        // keystore file arrive together with the settings.
        KeySourceDto savedKeySource = keySourceService.addKeySource(keySource);
        // The flag is set only after the service call returns, so if it throws, nothing is marked
        // as changed.
        configStateService.markUnappliedChanges();
        // Responds 201 Created with the saved source, which carries the ID and priority assigned
        // by the service.
        return ResponseEntity.status(HttpStatus.CREATED).body(ApiResponse.success(savedKeySource, true));
    }

    /**
     * Updates an existing key source configuration.
     * 
     * @param uuid The key source ID to update
     * @param keySource Updated key source configuration
     * @return ResponseEntity containing the updated key source
     */
    @PutMapping(value = "/{uuid}", consumes = org.springframework.http.MediaType.MULTIPART_FORM_DATA_VALUE)
    @Operation(
        summary = "Update key source",
        description = "Updates an existing key source configuration. Supports updating configuration parameters and uploading new keystore files."
    )
    public ResponseEntity<ApiResponse<KeySourceDto>> updateKeySource(
            @Parameter(description = "UUID of the key source to update", required = true)
            @PathVariable("uuid") String uuid,
            @Parameter(description = "Updated key source configuration data with optional file upload")
            @ModelAttribute KeySourceDto keySource) {
        // The path UUID names the target, and the body is bound from multipart form data as on
        // create.
        KeySourceDto updatedKeySourceDto = keySourceService.updateKeySource(uuid, keySource);
        // Marked after the update, so a failed update leaves the unapplied-changes flag as it was.
        configStateService.markUnappliedChanges();
        return ResponseEntity.ok(ApiResponse.success(updatedKeySourceDto, true));
    }

    /**
     * Delete a key source configuration.
     *
     * @param uuid The key source ID to delete
     * @return ResponseEntity with a success response without data
     */
    @DeleteMapping("/{uuid}")
    @Operation(
        summary = "Delete key source",
        description = "Deletes an existing key source configuration. This will permanently remove the key source and any associated files."
    )
    public ResponseEntity<ApiResponse<Void>> deleteKeySource(
            @Parameter(description = "UUID of the key source to delete", required = true)
            @PathVariable("uuid") String uuid) {
        keySourceService.deleteKeySource(uuid);
        configStateService.markUnappliedChanges();
        // The response carries no data, only the success wrapper with the unapplied flag set.
        return ResponseEntity.ok(ApiResponse.success(null, true));
    }
    
    /**
     * Move a key source up in the list.
     *
     * @param uuid The UUID of the key source to move up
     * @return ResponseEntity containing the updated key source
     */
    @PostMapping("/{uuid}/moveup")
    @Operation(
        summary = "Move key source up",
        description = "Moves a key source up in the priority order. Higher priority key sources are checked first when looking for keys."
    )
    public ResponseEntity<ApiResponse<KeySourceDto>> moveKeySourceUp(
            @Parameter(description = "UUID of the key source to move up", required = true)
            @PathVariable("uuid") String uuid) {
        // Higher positions are consulted first when looking for keys, so moving up makes this
        // source take effect earlier.
        KeySourceDto movedKeySource = keySourceService.moveKeySourceUp(uuid);
        // A reorder changes lookup order, so it is marked as unapplied like any other edit.
        configStateService.markUnappliedChanges();
        return ResponseEntity.ok(ApiResponse.success(movedKeySource, true));
    }

    /**
     * Move a key source down in the list.
     *
     * @param uuid The UUID of the key source to move down
     * @return ResponseEntity containing the updated key source
     */
    @PostMapping("/{uuid}/movedown")
    @Operation(
        summary = "Move key source down",
        description = "Moves a key source down in the priority order. Lower priority key sources are checked later when looking for keys."
    )
    public ResponseEntity<ApiResponse<KeySourceDto>> moveKeySourceDown(
            @Parameter(description = "UUID of the key source to move down", required = true)
            @PathVariable("uuid") String uuid) {
        // Mirror of move up: lowering a source makes it consulted later in key lookups.
        KeySourceDto movedKeySource = keySourceService.moveKeySourceDown(uuid);
        configStateService.markUnappliedChanges();
        return ResponseEntity.ok(ApiResponse.success(movedKeySource, true));
    }
}
