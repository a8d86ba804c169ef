package net.brilara.uptrust.config.features.general.service;

import java.util.List;
import java.util.Optional;

import net.brilara.uptrust.config.core.lifecycle.UptrustServerService;
import net.brilara.uptrust.config.features.general.model.UptrustConfigStatusDto;
import net.brilara.uptrust.config.features.general.model.UptrustDto;
import net.brilara.uptrust.config.features.general.validation.GeneralValidator;
import net.brilara.uptrust.config.infrastructure.persistence.UptrustRepository;
import net.brilara.uptrust.config.shared.exception.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for managing general Uptrust Server configuration
 */
@Service
public class GeneralService {

    private final UptrustRepository uptrustRepository;
    private final GeneralValidator generalValidator;
    private final UptrustServerService uptrustServerService;

    @Autowired
    public GeneralService(
            UptrustRepository uptrustRepository,
            GeneralValidator generalValidator,
            UptrustServerService uptrustServerService) {
        this.uptrustRepository = uptrustRepository;
        this.generalValidator = generalValidator;
        this.uptrustServerService = uptrustServerService;
    }

    /**
     * Get the general configuration.
     *
     * @return Optional containing the UptrustDto with server status, or empty if
     *         not found
     */
    public Optional<UptrustConfigStatusDto> getUptrustConfig() {
        // Only the row with the lowest UUID is used, and any further rows in the table are never
        // read here.
        Optional<UptrustDto> config = uptrustRepository.findTopByOrderByUuidAsc();
        // Server status is queried only when a configuration row exists; an empty result skips
        // that call.
        return config.map(uptrustDto -> new UptrustConfigStatusDto(uptrustDto, uptrustServerService.getServerStatus()));
    }

    /**
     * Update the general configuration. This will update ALL fields in the entire
     * configuration.
     *
     * @param uptrustDto The fully populated UptrustDto containing ALL configuration
     *                   values
     * @return true if the configuration was updated, false if no configuration
     *         exists
     */
    @Transactional
    public boolean updateConfig(UptrustDto uptrustDto) {
        // Validation runs before the lookup, so invalid input throws even when no configuration
        // row exists.
        List<String> validationErrors = generalValidator.validate(uptrustDto);
        if (!validationErrors.isEmpty()) {
            throw new ValidationException("Uptrust general configuration", validationErrors);
        }

        Optional<UptrustDto> existingConfig = uptrustRepository.findTopByOrderByUuidAsc();

        if (existingConfig.isPresent()) {
            // Update the entire configuration
            updateUptrustAttributes(existingConfig.get(), uptrustDto);
            uptrustRepository.save(existingConfig.get());
            return true;
        }

        // No row is created here, so the caller must treat false as missing configuration.
        return false;
    }

    /**
     * Update attributes from source to target
     */
    private void updateUptrustAttributes(UptrustDto existingUptrust, UptrustDto updatedUptrust) {
        // Each sub-object is replaced as a whole rather than merged field by field, and the
        // existing UUID is kept, so the saved row keeps its identity.
        existingUptrust.setEnabled(updatedUptrust.isEnabled());
        existingUptrust.setIncomingMail(updatedUptrust.getIncomingMail());
        existingUptrust.setOutgoingMail(updatedUptrust.getOutgoingMail());
        existingUptrust.setDecoration(updatedUptrust.getDecoration());
        existingUptrust.setCryptography(updatedUptrust.getCryptography());
    }
}
