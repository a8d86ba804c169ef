package net.brilara.uptrust.config.features.setupwizard.service;

import java.util.List;

import net.brilara.uptrust.config.features.fallbackkey.service.FallbackKeyDefaultsService;
import net.brilara.uptrust.config.features.general.model.CryptographyDto;
import net.brilara.uptrust.config.features.general.model.DecorationDto;
import net.brilara.uptrust.config.features.general.model.DecryptionDto;
import net.brilara.uptrust.config.features.general.model.EncryptionDto;
import net.brilara.uptrust.config.features.general.model.IncomingMailDto;
import net.brilara.uptrust.config.features.general.model.KeyManagementDto;
import net.brilara.uptrust.config.features.general.model.OutgoingMailDto;
import net.brilara.uptrust.config.features.general.model.UptrustDto;
import net.brilara.uptrust.config.features.general.model.ValidationDto;
import net.brilara.uptrust.config.features.general.service.GeneralService;
import net.brilara.uptrust.config.features.keysource.model.KeySourceDto;
import net.brilara.uptrust.config.features.keysource.service.KeySourceService;
import net.brilara.uptrust.config.features.setupwizard.model.SetupWizardDto;
import net.brilara.uptrust.config.features.smtpimap.service.SmtpImapService;
import net.brilara.uptrust.config.features.unappliedchanges.model.ApplyChangesResultDto;
import net.brilara.uptrust.config.features.unappliedchanges.service.ApplyChangesService;
import net.brilara.uptrust.config.infrastructure.persistence.UptrustRepository;
import net.brilara.uptrust.config.shared.exception.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for handling the Setup Wizard.
 * Automatically saves, validates, and applies configuration, restarting the server.
 */
@Service
public class SetupWizardService {

    private static final Logger logger = LoggerFactory.getLogger(SetupWizardService.class);

    private final GeneralService generalService;
    private final KeySourceService keySourceService;
    private final SmtpImapService smtpImapService;
    private final ApplyChangesService applyChangesService;
    private final UptrustRepository uptrustRepository;
    private final FallbackKeyDefaultsService fallbackKeyDefaultsService;

    @Autowired
    public SetupWizardService(
            GeneralService generalService,
            KeySourceService keySourceService,
            SmtpImapService smtpImapService,
            ApplyChangesService applyChangesService,
            UptrustRepository uptrustRepository,
            FallbackKeyDefaultsService fallbackKeyDefaultsService) {
        this.generalService = generalService;
        this.keySourceService = keySourceService;
        this.smtpImapService = smtpImapService;
        this.applyChangesService = applyChangesService;
        this.uptrustRepository = uptrustRepository;
        this.fallbackKeyDefaultsService = fallbackKeyDefaultsService;
    }

    /**
     * Checks if setup is needed (no configuration exists in database).
     * 
     * @return True if setup is needed, false if configuration already exists
     */
    public boolean isSetupNeeded() {
        // Any stored configuration row means setup is done; the content of the row is not
        // examined.
        return uptrustRepository.findTopByOrderByUuidAsc().isEmpty();
    }

    /**
     * Performs the complete setup wizard workflow:
     * 1. Validates that setup is needed (no configuration exists)
     * 2. Saves mail server configuration
     * 3. Saves general configuration
     * 4. Adds public keysource (if provided)
     * 5. Adds private keysource (if provided)
     * 6. Applies changes and restarts server
     * 
     * Rolls back on any error while saving the configuration.
     * 
     * @param wizardData Complete setup wizard data
     * @return Result of the apply operation
     * @throws Exception if setup fails or wizard was already completed
     */
    @Transactional(rollbackFor = Exception.class)
    public ApplyChangesResultDto performSetup(SetupWizardDto wizardData) throws Exception {
        // Reject if configuration already exists
        if (!isSetupNeeded()) {
            // This check runs inside the transaction before anything is written, so a rejected
            // call leaves the database unchanged. The exception is thrown outside the try below
            // and is logged only here.
            logger.error("Setup Wizard rejected: Configuration already exists. Use the regular configuration endpoints to modify settings.");
            throw new IllegalStateException("Setup wizard has already been completed. Configuration exists in database.");
        }
        
        try {
            // Every save runs in this method's transaction. rollbackFor = Exception.class makes
            // checked exceptions roll back too, so a failure in any step also undoes the defaults
            // and all earlier steps.
            setupInitialConfiguration(wizardData);
            logger.info("Configuration saved to database successfully");
        } catch (Exception e) {
            logger.error("Setup Wizard failed: {}", e.getMessage(), e);
            // Rethrown unchanged so the transaction rolls back and the caller sees the original
            // type, for example the ValidationException with prefixed error codes.
            throw e;
        }
        
        // Step 5: Apply changes and restart server
        logger.info("Step 5: Applying configuration changes and restarting server");
        try {
            ApplyChangesResultDto result = applyChangesService.applyChanges();
            logger.info("Setup Wizard completed successfully");
            return result;
        } catch (Exception e) {
            // Not rethrown: returning normally keeps this method from rolling back the saved
            // configuration, and the caller gets a failure result instead of an exception.
            logger.error("Setup Wizard: Configuration saved but server restart failed: {}", e.getMessage(), e);
            return ApplyChangesResultDto.failure("APPLY_CONFIG_FAILED");
        }
    }

    /**
     * Processes the complete setup wizard data in one transaction.
     * Saves all configuration to the database with automatic rollback on any errors.
     * Initializes the database with default configuration if it doesn't exist yet.
     *
     * @param wizardData Complete setup wizard data
     * @throws Exception if any step fails
     */
    private void setupInitialConfiguration(SetupWizardDto wizardData) throws Exception {
        // Runs only after performSetup has found no configuration, so the defaults created next
        // form the row that the later steps modify.
        logger.info("Starting initial configuration setup via Setup Wizard");

        // Initialize default configuration if database is empty (fresh installation)
        initializeEmptyConfigurationsIfNeeded();

        // Apply mail configuration first (Step 1 of wizard)
        logger.info("Step 1: Saving mail server configuration");
        try {
            // Saved first, so a mail validation error stops the setup before general settings or
            // keysources are touched. Exceptions other than ValidationException pass through
            // unwrapped.
            smtpImapService.updateSmtpImapConfig(wizardData.getSmtpImapConfig());
        } catch (ValidationException e) {
            // Each error code gets a step prefix so the client can tell which wizard step failed:
            // an error X becomes WIZARD_SMTP_IMAP_X. The other steps use WIZARD_GENERAL_,
            // WIZARD_PUBLIC_ and WIZARD_PRIVATE_.
            List<String> contextualErrors = e.getErrors().stream()
                    .map(err -> "WIZARD_SMTP_IMAP_" + err)
                    .toList();
            throw new ValidationException("Setup Wizard - Mail Server", contextualErrors);
        }
        
        // Apply general configuration (Step 2 & 5 of wizard)
        logger.info("Step 2 & 5: Saving general configuration");
        // Get existing configuration
        UptrustDto uptrustDto = getExistingConfiguration();
        
        // Merge new general settings if provided
        // Only override if values are explicitly provided (not null)
        logger.info("Merging general configuration from wizard data");
        
        // A missing block keeps the defaults. A present block overwrites both fields with whatever
        // it holds, null included, so the null check covers the whole object, not its fields.
        if (wizardData.getOutgoingMail() != null) {
            // getOutgoingMail() is non-null here because the defaults created at the start of this
            // setup include an OutgoingMailDto; the same holds for getIncomingMail() below.
            uptrustDto.getOutgoingMail().setProtection(
                wizardData.getOutgoingMail().getProtection());
            uptrustDto.getOutgoingMail().setProtectionFailureBehaviour(
                wizardData.getOutgoingMail().getProtectionFailureBehaviour());
        }
        
        if (wizardData.getIncomingMail() != null) {
            uptrustDto.getIncomingMail().setServerSideProtectionHandling(
                wizardData.getIncomingMail().isServerSideProtectionHandling());
        }

        try {
            generalService.updateConfig(uptrustDto);
        } catch (ValidationException e) {
            List<String> contextualErrors = e.getErrors().stream()
                    .map(err -> "WIZARD_GENERAL_" + err)
                    .toList();
            throw new ValidationException("Setup Wizard - General Settings", contextualErrors);
        }
        
        // Add public keysource if provided
        // A keysource is considered "provided" if at least 'id' or 'displayType' is filled
        if (!isKeysourceEmpty(wizardData.getPublicKeysource())) {
            logger.info("Step 3: Adding public keysource");
            try {
                keySourceService.addKeySource(wizardData.getPublicKeysource());
            } catch (ValidationException e) {
                List<String> contextualErrors = e.getErrors().stream()
                        .map(err -> "WIZARD_PUBLIC_" + err)
                        .toList();
                throw new ValidationException("Setup Wizard - Public Keysource", contextualErrors);
            }
        } else {
            logger.info("Step 3: Skipping public keysource (not provided)");
        }
        
        // Add private keysource if provided
        // A keysource is considered "provided" if at least 'id' or 'displayType' is filled
        if (!isKeysourceEmpty(wizardData.getPrivateKeysource())) {
            logger.info("Step 4: Adding private keysource");
            try {
                keySourceService.addKeySource(wizardData.getPrivateKeysource());
            } catch (ValidationException e) {
                List<String> contextualErrors = e.getErrors().stream()
                        .map(err -> "WIZARD_PRIVATE_" + err)
                        .toList();
                throw new ValidationException("Setup Wizard - Private Keysource", contextualErrors);
            }
        } else {
            logger.info("Step 4: Skipping private keysource (not provided)");
        }

        logger.info("Configuration saved to database successfully");
    }
    
    /**
     * Checks if a keysource DTO is considered empty (not provided by the user).
     * A keysource is considered "provided" if at least 'id' or 'displayType' is filled.
     *
     * @param keySource KeySource DTO to check
     * @return true if keysource is empty/not provided, false otherwise
     */
    private boolean isKeysourceEmpty(KeySourceDto keySource) {
        if (keySource == null) {
            return true;
        }
        // If id and displayType are both null/empty, the keysource is not provided
        boolean hasId = keySource.getId() != null && !keySource.getId().trim().isEmpty();
        // Any non-null displayType counts as provided, even with a blank id.
        boolean hasDisplayType = keySource.getDisplayType() != null;
        return !hasId && !hasDisplayType;
    }

    /**
     * Gets the existing Uptrust configuration from the database.
     * 
     * @return Existing UptrustDto
     * @throws IllegalStateException if no configuration exists (should not happen after Step 0 initialization)
     */
    private UptrustDto getExistingConfiguration() {
        // After initialization this returns the row created for this setup. If several rows
        // existed, the one first by ascending UUID would be used, the same row isSetupNeeded
        // checks.
        return uptrustRepository.findTopByOrderByUuidAsc()
                .orElseThrow(() -> new IllegalStateException("Uptrust configuration should exist after Step 0 initialization"));
    }

    /**
     * Initializes the configuration with defaults if the database is empty.
     * This happens on fresh installations when the setup wizard is first run.
     * Populates the configuration with sensible defaults instead of leaving everything empty.
     */
    private void initializeEmptyConfigurationsIfNeeded() {
        // Check if configuration already exists
        if (uptrustRepository.findTopByOrderByUuidAsc().isEmpty()) {
            // Builds every section as an empty object so later steps can set fields without null
            // checks. Key lists start empty except the fallback keys, which come from
            // FallbackKeyDefaultsService.
            logger.info("Initializing Uptrust configuration with default values for fresh installation");
            
            // Create configuration with sensible defaults
            UptrustDto uptrustDto = UptrustDto.builder()
                    .cryptography(CryptographyDto.builder()
                            .encryption(EncryptionDto.builder().build())
                            .decryption(DecryptionDto.builder().build())
                            .validation(ValidationDto.builder().build())
                            .build())
                    .incomingMail(IncomingMailDto.builder().build())
                    .outgoingMail(OutgoingMailDto.builder().build())
                    .decoration(DecorationDto.builder().build())
                    .keyManagement(KeyManagementDto.builder()
                            .keysources(new java.util.ArrayList<>())
                            .domainkeys(new java.util.ArrayList<>())
                            .fallbackkeys(fallbackKeyDefaultsService.createDefaultFallbackKeys())
                            .build())
                    .build();
            
            // Save the configuration
            uptrustRepository.save(uptrustDto);
        }
    }
}
