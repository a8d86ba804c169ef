/*
 * Writes the stored gateway configuration to disk, restarts the gateway, and reports what the
 * restart logged. applyChanges runs in a fixed order. It loads the first Uptrust record,
 * serializes it to uptrust.xml, and writes the optional SMTP and IMAP XML texts. It then notes the
 * time and restarts, reads the error and warning lines logged since that time, and parses them.
 * Finally it clears the unapplied-changes state and wraps the parsed entries in an ApplyResultDto.
 * A failure before the restart is logged and rethrown, so no restart happens and the change state
 * is not reset.
 */
package net.brilara.uptrust.config.features.applychanges.service;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import net.brilara.uptrust.config.core.lifecycle.StartupLogMonitor;
import net.brilara.uptrust.config.core.lifecycle.UptrustServerService;
import net.brilara.uptrust.config.features.applychanges.model.ApplyResultDto;
import net.brilara.uptrust.config.features.general.model.UptrustDto;
import net.brilara.uptrust.config.features.smtpimap.model.SmtpImapConfigDto;
import net.brilara.uptrust.config.features.smtpimap.repository.SmtpImapConfigRepository;
import net.brilara.uptrust.config.infrastructure.logging.LogParser;
import net.brilara.uptrust.config.infrastructure.logging.StructuredLogEntry;
import net.brilara.uptrust.config.infrastructure.persistence.UptrustRepository;
import net.brilara.uptrust.config.infrastructure.storage.FileStorageService;
import net.brilara.uptrust.config.infrastructure.xml.UptrustXmlService;
import net.brilara.uptrust.config.shared.exception.ConfigurationNotFoundException;
import net.brilara.uptrust.config.shared.exception.UptrustServerStatusException;
import net.brilara.uptrust.config.shared.service.ConfigPathService;
import net.brilara.uptrust.config.shared.service.ConfigStateService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApplyService {

    private final static Logger logger = LoggerFactory.getLogger(ApplyService.class);

    private final UptrustRepository uptrustRepository;
    private final FileStorageService fileStorageService;
    private final UptrustXmlService uptrustXmlService;
    private final UptrustServerService uptrustServerService;
    private final ConfigStateService configStateService;
    private final SmtpImapConfigRepository smtpImapConfigRepository;
    private final StartupLogMonitor startupLogMonitor;
    private final LogParser logParser;
    private final ConfigPathService configPathService;

    @Autowired
    public ApplyService(
                UptrustRepository uptrustRepository, 
                FileStorageService fileStorageService, 
                UptrustXmlService uptrustXmlService, 
                UptrustServerService uptrustServerService, 
                ConfigStateService configStateService, 
                SmtpImapConfigRepository smtpImapConfigRepository, 
                StartupLogMonitor startupLogMonitor, 
                LogParser logParser,
                ConfigPathService configPathService) {
        this.smtpImapConfigRepository = smtpImapConfigRepository;
        this.uptrustRepository = uptrustRepository;
        this.fileStorageService = fileStorageService;
        this.uptrustXmlService = uptrustXmlService;
        this.uptrustServerService = uptrustServerService;
        this.configStateService = configStateService;
        this.startupLogMonitor = startupLogMonitor;
        this.logParser = logParser;
        this.configPathService = configPathService;
    }

    public ApplyResultDto applyChanges() throws IOException, UptrustServerStatusException,  Exception {
        logger.info("Starting to apply configuration changes");

        // 1. Check if Uptrust configuration exists
        Optional<UptrustDto> uptrustDto = uptrustRepository.findTopByOrderByUuidAsc();
        // findTopByOrderByUuidAsc follows the Spring Data derived-query rule and returns the
        // record with the lowest uuid. If there are several records, only that one is applied; if
        // there are none, the run ends before anything is written.
        if (uptrustDto.isEmpty()) {
            logger.error("No Uptrust configuration found to apply");
            throw new ConfigurationNotFoundException("No Uptrust configuration found");
        }

        // 2. Save Uptrust configuration to file (required)
        try {
            byte[] xmlBytes = uptrustXmlService.getBytesFromUptrustDto(uptrustDto.get());
            // uptrust.xml is written before the SMTP and IMAP files, so a later write failure
            // leaves this file already replaced on disk even though no restart follows.
            fileStorageService.saveConfigFile(xmlBytes, "uptrust.xml", configPathService.getConfigPathString());
            logger.info("Configuration saved to XML file");
        } catch (Exception e) {
            logger.error("Failed to save Uptrust configuration file", e);
            // Rethrowing the same exception keeps its original type and cause for the caller; the
            // catch only adds the log line.
            throw e;
        }

        // 3. Save SMTP/IMAP configuration to files (optional - may not exist)
        try {
            Optional<SmtpImapConfigDto> smtpImapConfig = smtpImapConfigRepository.findTopByOrderByIdAsc();
            if (smtpImapConfig.isPresent()) {
                // A record whose SMTP or IMAP content is null throws here, and the catch below
                // logs it and ends the run.
                fileStorageService.saveConfigFile(smtpImapConfig.get().getSmtpXmlContent().getBytes(), "smtpserver.xml", configPathService.getConfigPathString());
                // IMAP is written after SMTP, so a failure at this step leaves smtpserver.xml
                // already replaced.
                fileStorageService.saveConfigFile(smtpImapConfig.get().getImapXmlContent().getBytes(), "imapserver.xml", configPathService.getConfigPathString());
                logger.info("SMTP and IMAP configurations saved to XML files");
            } else {
                // A missing record is not an error: the run goes on to the restart without writing
                // either file.
                logger.warn("No SMTP and IMAP configuration found to apply");
            }
        } catch (Exception e) {
            logger.error("Failed to save SMTP/IMAP configuration files", e);
            throw e;
        }

        // 4. Restart the Uptrust server and capture startup logs
        LocalDateTime restartStartTime = LocalDateTime.now();
        // The timestamp is taken just before the restart, so the monitor queries below cover
        // everything logged from the restart onward.
        uptrustServerService.restartServer();

        // 5. Monitor error and warning logs that occurred during server restart
        List<String> errorLogs = startupLogMonitor.getErrorLogsSince(restartStartTime);
        List<String> warningLogs = startupLogMonitor.getWarningLogsSince(restartStartTime);

        List<StructuredLogEntry> structuredErrorLogs = logParser.parseLogMessages(errorLogs);
        // Once both lists are parsed, the unapplied-changes state is reset whatever they contain.
        // Only an exception from the restart, the monitor or the parser skips that reset.
        List<StructuredLogEntry> structuredWarningLogs = logParser.parseLogMessages(warningLogs);

        // 6. Reset change status after successful application
        configStateService.resetUnappliedChanges();

        // 7. Check for startup errors or warnings
        if (structuredErrorLogs.isEmpty() && structuredWarningLogs.isEmpty()) {
            // Reached only when both parsed lists are empty; the result then carries the standard
            // success message.
            logger.info("Configuration changes applied successfully without errors or warnings");
            return ApplyResultDto.success();
        } else {
            if (!structuredErrorLogs.isEmpty()) {
                logger.warn("Configuration changes applied but {} error(s) detected during startup", 
                    structuredErrorLogs.size());
            }
            if (!structuredWarningLogs.isEmpty()) {
                logger.info("Configuration changes applied with {} warning(s) during startup", 
                    structuredWarningLogs.size());
            }
            // Startup errors do not turn this into a failure, because successWithIssues keeps
            // success true. For example, two errors and no warnings give hasStartupErrors=true
            // with the error message, and the controller then answers 400.
            return ApplyResultDto.successWithIssues(structuredErrorLogs, structuredWarningLogs);
        }
    }

}
