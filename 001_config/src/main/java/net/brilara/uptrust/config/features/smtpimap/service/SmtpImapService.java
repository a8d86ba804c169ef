/*
 * Reads and updates the single SMTP/IMAP configuration row, the one with the lowest id. An update
 * runs in one transaction. It normalizes the incoming hosts and validates the whole object,
 * stopping on any error. It then copies nine host, port and TLS fields onto the stored row and
 * rewrites the row's stored SMTP and IMAP XML through SmtpImapXmlService so the proxyFor values
 * match the new fields. Both XML strings are rewritten before the save call.
 */
package net.brilara.uptrust.config.features.smtpimap.service;

import java.util.List;

import net.brilara.uptrust.config.features.smtpimap.model.SmtpImapConfigDto;
import net.brilara.uptrust.config.features.smtpimap.repository.SmtpImapConfigRepository;
import net.brilara.uptrust.config.features.smtpimap.validation.SmtpImapValidator;
import net.brilara.uptrust.config.infrastructure.storage.FileStorageService;
import net.brilara.uptrust.config.shared.exception.ConfigurationNotFoundException;
import net.brilara.uptrust.config.shared.exception.ValidationException;
import net.brilara.uptrust.config.shared.validation.HostFormatValidator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Business logic for SMTP/IMAP configuration management
 */
@Service
public class SmtpImapService {

    /**
     * Both reads use the same lowest-id query, so get and update always target the same row.
     */
    private final SmtpImapConfigRepository smtpImapConfigRepository;
    private final FileStorageService fileStorageService;
    private final SmtpImapValidator smtpImapValidator;
    private final SmtpImapXmlService smtpImapXmlService;

    @Autowired
    public SmtpImapService(SmtpImapConfigRepository smtpImapConfigRepository,
                          FileStorageService fileStorageService,
                          SmtpImapValidator smtpImapValidator,
                          SmtpImapXmlService smtpImapXmlService) {
        this.smtpImapConfigRepository = smtpImapConfigRepository;
        this.fileStorageService = fileStorageService;
        this.smtpImapValidator = smtpImapValidator;
        this.smtpImapXmlService = smtpImapXmlService;
    }

    /**
     * Retrieve the current SMTP/IMAP configuration
     * @return SmtpImapConfigDto
     * @throws ConfigurationNotFoundException if configuration not found
     */
    public SmtpImapConfigDto getSmtpImapConfig() {
        // With no row at all, the empty Optional becomes ConfigurationNotFoundException rather
        // than a null return.
        return smtpImapConfigRepository.findTopByOrderByIdAsc()
                .orElseThrow(() -> new ConfigurationNotFoundException("SMTP/IMAP configuration not found"));
    }

    /**
     * Update SMTP/IMAP configuration with complete validation
     * Updates the database fields and the stored XML content in one transaction
     *
     * @param updatedConfig The updated configuration data
     * @return Updated SmtpImapConfigDto
     * @throws ConfigurationNotFoundException if configuration not found
     * @throws ValidationException if validation fails
     */
    @Transactional
    public SmtpImapConfigDto updateSmtpImapConfig(SmtpImapConfigDto updatedConfig) {
        // Normalize all hosts
        normalizeHosts(updatedConfig);

        // Validate input
        List<String> validationErrors = smtpImapValidator.validate(updatedConfig);
        // Validation sees the normalized hosts and runs before the database is read, so invalid
        // input fails without loading the row; every message found travels in one
        // ValidationException, not just the first.
        if (!validationErrors.isEmpty()) {
            throw new ValidationException("SMTP/IMAP configuration", validationErrors);
        }

        // Fetch existing configuration
        SmtpImapConfigDto config = smtpImapConfigRepository.findTopByOrderByIdAsc()
                .orElseThrow(() -> new ConfigurationNotFoundException("Cannot update SMTP/IMAP configuration - configuration not found"));

        // Update database fields
        config.setSmtpMtaHost(updatedConfig.getSmtpMtaHost());
        config.setSmtpMtaPort(updatedConfig.getSmtpMtaPort());
        config.setSmtpMtaTls(updatedConfig.getSmtpMtaTls());

        config.setSmtpHost(updatedConfig.getSmtpHost());
        config.setSmtpPort(updatedConfig.getSmtpPort());
        config.setSmtpTls(updatedConfig.getSmtpTls());

        config.setImapHost(updatedConfig.getImapHost());
        config.setImapPort(updatedConfig.getImapPort());
        config.setImapTls(updatedConfig.getImapTls());

        // Update XML content in memory
        SmtpImapXmlService.ProxyForConfig mtaConfig =
                new SmtpImapXmlService.ProxyForConfig(
                        config.getSmtpMtaHost(),
                        config.getSmtpMtaPort(),
                        config.getSmtpMtaTls());

        // The proxy configs are built from the entity after the copy above, so they carry the new
        // values; ProxyForConfig turns a null field into an empty string, which is then written
        // into the XML as empty element text.
        SmtpImapXmlService.ProxyForConfig regularConfig =
                new SmtpImapXmlService.ProxyForConfig(
                        config.getSmtpHost(),
                        config.getSmtpPort(),
                        config.getSmtpTls());

        // SMTP XML holds two kinds of server: elements whose opening tag carries
        // mta-submission="true" get the MTA values, and every other smtpserver element gets the
        // regular ones.
        String updatedSmtpXmlContent = smtpImapXmlService.updateSmtpProxyForValues(
                config.getSmtpXmlContent(), mtaConfig, regularConfig);

        SmtpImapXmlService.ProxyForConfig imapConfig =
                new SmtpImapXmlService.ProxyForConfig(
                        config.getImapHost(),
                        config.getImapPort(),
                        config.getImapTls());

        // IMAP has no server kinds, so the same values go into every imapserver element.
        String updatedImapXmlContent = smtpImapXmlService.updateImapProxyForValues(
                config.getImapXmlContent(), imapConfig);

        // Update XML content in the entity for persistence
        config.setSmtpXmlContent(updatedSmtpXmlContent);
        // Setting both strings before save means the returned entity holds fields and XML that
        // agree with each other.
        config.setImapXmlContent(updatedImapXmlContent);

        // Save to database
        return smtpImapConfigRepository.save(config);
    }

    /**
     * Normalize all host fields in the configuration
     */
    private void normalizeHosts(SmtpImapConfigDto config) {
        // Normalizing changes the caller's object in place, so the caller sees the normalized
        // hosts after the update call.
        if (config == null) return;

        config.setSmtpHost(HostFormatValidator.normalize(config.getSmtpHost()));
        config.setSmtpMtaHost(HostFormatValidator.normalize(config.getSmtpMtaHost()));
        config.setImapHost(HostFormatValidator.normalize(config.getImapHost()));
    }
}
