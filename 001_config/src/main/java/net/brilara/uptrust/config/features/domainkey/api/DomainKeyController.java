/*
 * Exposes create, read, update and delete HTTP endpoints for the domain key list, hands each one
 * to DomainKeyService, and wraps the results in ApiResponse. Each handler that changes data calls
 * the service first and only then marks unapplied changes in ConfigStateService, so a request that
 * throws leaves the flag unchanged. The read handler returns the current unapplied-changes flag
 * and the server status from UptrustServerService along with the list. The handlers that change
 * data skip the status lookup and pass a constant true for the flag.
 */
package net.brilara.uptrust.config.features.domainkey.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import net.brilara.uptrust.config.core.lifecycle.UptrustServerService;
import net.brilara.uptrust.config.features.domainkey.model.DomainKeyDto;
import net.brilara.uptrust.config.features.domainkey.service.DomainKeyService;
import net.brilara.uptrust.config.shared.model.ApiResponse;
import net.brilara.uptrust.config.shared.service.ConfigStateService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST Controller for domain key management.
 * Domain keys are associated with specific email domains.
 *
 * Base path: /api/v1/uptrust/domainkeys
 */
@RestController
@RequestMapping("/api/v1/uptrust/domainkeys")
@Tag(name = "Domain Keys", description = "Domain key configuration management endpoints")
public class DomainKeyController {

    /**
     * Does the validation, lookup and persistence of domain keys; the controller keeps no key
     * state of its own.
     */
    private final DomainKeyService domainKeyService;
    /**
     * Records whether the saved configuration differs from the applied one; it is written after
     * each successful change and read by the GET handler.
     */
    private final ConfigStateService configStateService;
    /**
     * Used only by the GET handler, to attach the current server status to the list response.
     */
    private final UptrustServerService uptrustServerService;

    @Autowired
    public DomainKeyController(DomainKeyService domainKeyService,
                               ConfigStateService configStateService,
                               UptrustServerService uptrustServerService) {
        this.domainKeyService = domainKeyService;
        this.configStateService = configStateService;
        this.uptrustServerService = uptrustServerService;
    }

    /**
     * Get all domain keys.
     *
     * GET /api/v1/uptrust/domainkeys
     *
     * @return List of domain keys
     */
    @GetMapping
    @Operation(
            summary = "Get all domain keys",
            description = "Retrieves all configured domain keys for email encryption and signing. " +
                    "Domain keys are associated with specific email domains."
    )
    public ResponseEntity<ApiResponse<List<DomainKeyDto>>> getDomainKeys() {

        // Gets a new list sorted by email; a ConfigurationNotFoundException from the service is
        // not caught here.
        List<DomainKeyDto> keys = domainKeyService.getDomainKeys();

        // The GET handler reads the flag live from ConfigStateService, unlike the handlers that
        // change data and pass a constant.
        return ResponseEntity.ok(
                ApiResponse.success(
                        keys,
                        configStateService.hasUnappliedChanges(),
                        uptrustServerService.getServerStatus()
                )
        );
    }

    /**
     * Create new domain key.
     *
     * POST /api/v1/uptrust/domainkeys
     *
     * @param domainKey Domain key to create
     * @return Created domain key
     */
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
    @Operation(
            summary = "Create new domain key",
            description = "Creates a new domain key configuration for a specific email domain. " +
                    "The type can restrict the key to PGP or S/MIME; omitting it applies the key to both."
    )
    public ResponseEntity<ApiResponse<DomainKeyDto>> addDomainKey(
            @Parameter(
                    description = "Domain key configuration data",
                    required = true
            )
            @RequestBody DomainKeyDto domainKey) {

        // The service trims and validates the email and throws ValidationException before anything
        // is stored; the returned object is the same instance that was appended to the stored
        // list.
        DomainKeyDto saved = domainKeyService.addDomainKey(domainKey);
        // Reached only after the save succeeded, so rejected input never sets the flag.
        configStateService.markUnappliedChanges();

        // Answers 201 Created and passes true where the GET handler passes hasUnappliedChanges(),
        // because the flag was just set; no server status is attached.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(ApiResponse.success(saved, true));
    }

    /**
     * Update existing domain key.
     *
     * PUT /api/v1/uptrust/domainkeys/{uuid}
     *
     * @param uuid The UUID of the domain key to update
     * @param domainKey Updated domain key data
     * @return Success response
     */
    @PutMapping(value = "/{uuid}", consumes = MediaType.APPLICATION_JSON_VALUE)
    @Operation(
            summary = "Update domain key",
            description = "Updates an existing domain key configuration. " +
                    "Omitting the type applies the key to both PGP and S/MIME."
    )
    public ResponseEntity<ApiResponse<Void>> updateDomainKey(
            @Parameter(
                    description = "UUID of the domain key to update",
                    required = true
            )
            @PathVariable("uuid") String uuid,
            @Parameter(
                    description = "Updated domain key configuration data",
                    required = true
            )
            @RequestBody DomainKeyDto domainKey) {

        // The path UUID only selects which stored entry is replaced; the body is stored in its
        // place as given, with its own uuid field. An unknown UUID throws
        // DomainKeyNotFoundException.
        domainKeyService.updateDomainKey(uuid, domainKey);
        configStateService.markUnappliedChanges();

        // There is no payload: the data is null and the flag is passed as true.
        return ResponseEntity.ok(ApiResponse.success(null, true));
    }

    /**
     * Delete domain key.
     *
     * DELETE /api/v1/uptrust/domainkeys/{uuid}
     *
     * @param uuid The UUID of the domain key to delete
     * @return Success response
     */
    @DeleteMapping("/{uuid}")
    @Operation(
            summary = "Delete domain key",
            description = "Deletes an existing domain key configuration. " +
                    "This will permanently remove the domain key association."
    )
    public ResponseEntity<ApiResponse<Void>> deleteDomainKey(
            @Parameter(
                    description = "UUID of the domain key to delete",
                    required = true
            )
            @PathVariable("uuid") String uuid) {

        // Removes every entry with this UUID and throws DomainKeyNotFoundException when none
        // matched, so the flag below is not set.
        domainKeyService.deleteDomainKey(uuid);
        configStateService.markUnappliedChanges();

        return ResponseEntity.ok(ApiResponse.success(null, true));
    }
}
