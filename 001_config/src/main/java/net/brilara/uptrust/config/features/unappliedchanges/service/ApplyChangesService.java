package net.brilara.uptrust.config.features.unappliedchanges.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import net.brilara.uptrust.config.core.lifecycle.StartupLogMonitor;
import net.brilara.uptrust.config.core.lifecycle.UptrustServerService;
import net.brilara.uptrust.config.features.general.model.UptrustDto;
import net.brilara.uptrust.config.features.logging.model.StructuredLogEntry;
import net.brilara.uptrust.config.features.logging.service.LogParser;
import net.brilara.uptrust.config.features.smtpimap.model.SmtpImapConfigDto;
import net.brilara.uptrust.config.features.smtpimap.repository.SmtpImapConfigRepository;
import net.brilara.uptrust.config.features.unappliedchanges.model.ApplyChangesResultDto;
import net.brilara.uptrust.config.infrastructure.persistence.UptrustRepository;
import net.brilara.uptrust.config.infrastructure.storage.FileStorageService;
import net.brilara.uptrust.config.infrastructure.xml.UptrustXmlService;
import net.brilara.uptrust.config.shared.exception.ConfigurationNotFoundException;
import net.brilara.uptrust.config.shared.service.ConfigPathService;
import net.brilara.uptrust.config.shared.service.ConfigStateService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service responsible for applying configuration changes by restarting the
 * Uptrust server. Orchestrates configuration file generation, server restart,
 * status updates, and startup log analysis for errors and warnings.
 */
@Service
public class ApplyChangesService {
	/**
	 * Constructor-injected collaborators; none is reassigned after construction.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ApplyChangesService.class);
	private final UptrustRepository uptrustRepository;
	private final FileStorageService fileStorageService;
	private final UptrustXmlService uptrustXmlService;
	private final UptrustServerService uptrustServerService;
	private final ConfigStateService configStateService;
	private final SmtpImapConfigRepository smtpImapConfigRepository;
	private final StartupLogMonitor startupLogMonitor;
	private final LogParser logParser;
	private final ConfigPathService configPathService;

	public ApplyChangesService(final UptrustRepository uptrustRepository, final FileStorageService fileStorageService,
			final UptrustXmlService uptrustXmlService, final UptrustServerService uptrustServerService,
			final ConfigStateService configStateService, final SmtpImapConfigRepository smtpImapConfigRepository,
			final StartupLogMonitor startupLogMonitor, final LogParser logParser,
			final ConfigPathService configPathService) {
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

	/**
	 * Applies configuration changes by saving XML files and restarting the Uptrust
	 * server. Monitors startup logs for errors and warnings. Returns result with
	 * any detected errors or warnings.
	 *
	 * @return ApplyChangesResultDto containing success status and any errors or
	 *         warnings
	 * @throws IOException             if configuration files cannot be saved
	 */
	public ApplyChangesResultDto applyChanges() throws IOException {
		logger.info("Starting to apply configuration changes");
		// Get the current Uptrust configuration
		final Optional<UptrustDto> uptrustDto = this.uptrustRepository.findTopByOrderByUuidAsc();
		// Only the row with the lowest uuid is written. Without it nothing is written or
		// restarted, and the unapplied-changes flag stays set.
		if (uptrustDto.isEmpty()) {
			logger.error("No Uptrust configuration found to apply");
			throw new ConfigurationNotFoundException("No Uptrust configuration found");
		}

		// Save the configuration to a file
		try {
			// uptrust.xml is written first. If it fails, the SMTP/IMAP files are left untouched
			// and the server is not restarted.
			final var xmlBytes = this.uptrustXmlService.getBytesFromUptrustDto(uptrustDto.get());
			this.fileStorageService.saveConfigFile(xmlBytes, "uptrust.xml", this.configPathService.getConfigPathString());
			logger.info("Configuration saved to XML file");
		} catch (IOException e) {
			logger.error("Failed to save Uptrust configuration file", e);
			throw e;
		}

		// Save the SMTP/IMAP configuration to a file
		try {
			final Optional<SmtpImapConfigDto> smtpImapConfig = this.smtpImapConfigRepository.findTopByOrderByIdAsc();
			// A missing SMTP/IMAP row only logs a warning. Whatever smtpserver.xml and
			// imapserver.xml already exist on disk are not rewritten, and the restart still
			// happens.
			if (smtpImapConfig.isPresent()) {
				this.fileStorageService.saveConfigFile(
						smtpImapConfig.get().getSmtpXmlContent().getBytes(StandardCharsets.UTF_8), "smtpserver.xml",
						this.configPathService.getConfigPathString());
				// An IOException here leaves smtpserver.xml already written from this call while
				// imapserver.xml keeps its previous content.
				this.fileStorageService.saveConfigFile(
						smtpImapConfig.get().getImapXmlContent().getBytes(StandardCharsets.UTF_8), "imapserver.xml",
						this.configPathService.getConfigPathString());
				logger.info("SMTP and IMAP configurations saved to XML files");
			} else {
				logger.warn("No SMTP and IMAP configuration found to apply");
			}
		} catch (IOException e) {
			logger.error("Failed to save SMTP/IMAP configuration files", e);
			throw e;
		}

		// Reset the unapplied changes flag before restarting the server
		this.configStateService.resetUnappliedChanges();

		// Record the timestamp before restart for log analysis
		final LocalDateTime restartStartTime = LocalDateTime.now();

		// Restart the server
		this.uptrustServerService.restartServer();

		// Check startup logs for errors and warnings
		final List<String> errorLogs = this.startupLogMonitor.getErrorLogsSince(restartStartTime);
		// Both queries use the same instant, taken just before restartServer, so only entries from
		// this restart are counted. The flag is already reset by now, so a restart that logs
		// errors still leaves no unapplied changes recorded.
		final List<String> warningLogs = this.startupLogMonitor.getWarningLogsSince(restartStartTime);

		// Parse logs into structured entries
		final List<StructuredLogEntry> structuredErrorLogs = this.logParser.parseLogMessages(errorLogs);
		final List<StructuredLogEntry> structuredWarningLogs = this.logParser.parseLogMessages(warningLogs);

		// Startup errors never turn the result into a failure. Any non-empty list yields
		// successWithIssues instead of success.
		if (structuredErrorLogs.isEmpty() && structuredWarningLogs.isEmpty()) {
			logger.info("Configuration changes applied successfully without errors or warnings");
			return ApplyChangesResultDto.success();
		}

		// Log issues
		if (!structuredErrorLogs.isEmpty()) {
			// Startup errors are logged at warn and warnings at info; the application log level
			// decides whether either shows up.
			logger.warn("Configuration changes applied but {} error(s) detected during startup",
					structuredErrorLogs.size());
		}
		if (!structuredWarningLogs.isEmpty()) {
			logger.info("Configuration changes applied with {} warning(s) during startup", structuredWarningLogs.size());
		}

		// Both lists are passed even when one is empty, e.g. 2 errors and 0 warnings.
		return ApplyChangesResultDto.successWithIssues(structuredErrorLogs, structuredWarningLogs);
	}

}
