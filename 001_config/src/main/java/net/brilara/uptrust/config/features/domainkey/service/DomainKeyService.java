/*
 * Reads and edits the domain key list kept inside one stored Uptrust configuration, the one that
 * comes first in UUID order. Each write loads that configuration, changes its list in place and
 * saves the whole configuration back through UptrustRepository. Add and update trim and validate
 * the incoming key first, so invalid input fails before the configuration is loaded. A missing
 * configuration raises ConfigurationNotFoundException and an unknown UUID raises
 * DomainKeyNotFoundException, both before any save.
 */
package net.brilara.uptrust.config.features.domainkey.service;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.brilara.uptrust.config.features.domainkey.model.DomainKeyDto;
import net.brilara.uptrust.config.features.domainkey.validation.DomainKeyValidator;
import net.brilara.uptrust.config.features.general.model.UptrustDto;
import net.brilara.uptrust.config.infrastructure.persistence.UptrustRepository;
import net.brilara.uptrust.config.shared.exception.ConfigurationNotFoundException;
import net.brilara.uptrust.config.shared.exception.DomainKeyNotFoundException;
import net.brilara.uptrust.config.shared.exception.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for managing domain key configurations.
 * Domain keys are associated with specific email domains.
 */
@Service
public class DomainKeyService {

    private static final Logger logger = LoggerFactory.getLogger(DomainKeyService.class);
    private final UptrustRepository uptrustRepository;
    private final DomainKeyValidator domainKeyValidator;

    @Autowired
    public DomainKeyService(UptrustRepository uptrustRepository,
                            DomainKeyValidator domainKeyValidator) {
        this.uptrustRepository = uptrustRepository;
        this.domainKeyValidator = domainKeyValidator;
    }

    /**
     * Get all domain keys.
     *
     * @return List of domain keys
     */
    public List<DomainKeyDto> getDomainKeys() {
        // Copies the stored keys into a new list sorted by email, so reordering the result leaves
        // the stored list as it is.
        return uptrustRepository.findTopByOrderByUuidAsc()
                .map(uptrust -> uptrust.getKeyManagement().getDomainkeys().stream()
                        .sorted(Comparator.comparing(DomainKeyDto::getEmail))
                        .collect(Collectors.toList()))
                .orElseThrow(() -> new ConfigurationNotFoundException(
                        "Cannot retrieve domain keys - Uptrust configuration not found"));
    }

    /**
     * Add a new domain key.
     *
     * @param domainKey Domain key to add
     * @return Added domain key
     */
    public DomainKeyDto addDomainKey(DomainKeyDto domainKey) {
        // Validation runs before the repository lookup, so a bad request never loads or saves the
        // configuration.
        validateAndNormalize(domainKey);

        UptrustDto uptrust = uptrustRepository.findTopByOrderByUuidAsc()
                .orElseThrow(() -> new ConfigurationNotFoundException(
                        "Cannot add domain key - Uptrust configuration not found"));

        List<DomainKeyDto> domainKeys = uptrust.getKeyManagement().getDomainkeys();
        // The key is appended as given and no UUID is assigned here, so whatever uuid the caller
        // sent, even null, is stored. The change to the list lasts only because the enclosing
        // configuration is saved next.
        domainKeys.add(domainKey);
        uptrustRepository.save(uptrust);

        logger.info("Added new domain key");
        return domainKey;
    }

    /**
     * Update an existing domain key.
     *
     * @param uuid      UUID of the domain key to update
     * @param domainKey New domain key data
     */
    public void updateDomainKey(String uuid, DomainKeyDto domainKey) {
        validateAndNormalize(domainKey);

        UptrustDto uptrust = uptrustRepository.findTopByOrderByUuidAsc()
                .orElseThrow(() -> new ConfigurationNotFoundException(
                        "Cannot update domain key - Uptrust configuration not found"));

        List<DomainKeyDto> domainKeys = uptrust.getKeyManagement().getDomainkeys();
        // Matches on the stored key's UUID; if several keys share it, the first match is taken.
        Optional<DomainKeyDto> existingKey = domainKeys.stream()
                .filter(dk -> dk.getUuid().equals(uuid))
                .findFirst();

        if (existingKey.isEmpty()) {
            logger.warn("Domain key with UUID {} not found", uuid);
            throw new DomainKeyNotFoundException(uuid);
        }

        // Replace the key
        int index = domainKeys.indexOf(existingKey.get());
        // Replaces the whole entry: fields missing from the new data are not merged from the old
        // entry.
        domainKeys.set(index, domainKey);
        uptrustRepository.save(uptrust);

        logger.info("Updated domain key with UUID: {}", uuid);
    }

    /**
     * Delete a domain key.
     *
     * @param uuid UUID of the domain key to delete
     */
    public void deleteDomainKey(String uuid) {
        UptrustDto uptrust = uptrustRepository.findTopByOrderByUuidAsc()
                .orElseThrow(() -> new ConfigurationNotFoundException(
                        "Cannot delete domain key - Uptrust configuration not found"));

        List<DomainKeyDto> domainKeys = uptrust.getKeyManagement().getDomainkeys();
        // removeIf deletes every entry with this UUID, not just the first one, and reports whether
        // any was removed.
        boolean removed = domainKeys.removeIf(dk -> dk.getUuid().equals(uuid));

        if (!removed) {
            logger.warn("Domain key with UUID {} not found", uuid);
            throw new DomainKeyNotFoundException(uuid);
        }

        // Saves only after something was removed, so an unknown UUID leaves storage unchanged.
        uptrustRepository.save(uptrust);
        logger.info("Deleted domain key with UUID: {}", uuid);
    }

    /**
     * Trims the email in place on the caller's object before validation, so an email with
     * surrounding spaces is stored trimmed and the spaces cannot make address parsing fail. A null
     * key skips the trimming and reaches the validator, which returns DOMAIN_KEY_NULL.
     */
    private void validateAndNormalize(DomainKeyDto domainKey) {
        if (domainKey != null && domainKey.getEmail() != null) {
            domainKey.setEmail(domainKey.getEmail().trim());
        }
        // Any error code stops the call with a ValidationException that carries all the codes.
        List<String> validationErrors = domainKeyValidator.validate(domainKey);
        if (!validationErrors.isEmpty()) {
            throw new ValidationException("Domain key", validationErrors);
        }
    }
}
