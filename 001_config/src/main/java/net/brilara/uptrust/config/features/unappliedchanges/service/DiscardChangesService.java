package net.brilara.uptrust.config.features.unappliedchanges.service;

import net.brilara.uptrust.config.core.configuration.ConfigurationImportMode;
import net.brilara.uptrust.config.core.configuration.ConfigurationImportResult;
import net.brilara.uptrust.config.core.configuration.ConfigurationImportService;
import net.brilara.uptrust.config.infrastructure.storage.FileCleanupService;
import net.brilara.uptrust.config.shared.exception.DiscardConfigurationException;
import net.brilara.uptrust.config.shared.service.ConfigStateService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service responsible for discarding uncommitted configuration changes. Resets
 * the configuration to its last applied state by re-importing the applied
 * configuration.
 */
@Service
public class DiscardChangesService {
	private static final Logger logger = LoggerFactory.getLogger(DiscardChangesService.class);
	private final ConfigurationImportService configurationImportService;
	private final FileCleanupService fileCleanupService;
	private final ConfigStateService configStateService;

	public DiscardChangesService(final ConfigurationImportService configurationImportService,
			final FileCleanupService fileCleanupService, final ConfigStateService configStateService) {
		this.configurationImportService = configurationImportService;
		this.fileCleanupService = fileCleanupService;
		this.configStateService = configStateService;
	}

	/**
	 * Discards all unapplied configuration changes by re-importing the last applied
	 * configuration. This operation is only performed if there are unapplied
	 * changes. The unapplied changes flag is reset after successful discard.
	 *
	 * @return true if changes were discarded successfully, false if no unapplied
	 *         changes
	 */
	public boolean discardChanges() {
		// Without the flag no import runs and nothing is cleaned up; callers see false.
		if (!this.configStateService.hasUnappliedChanges()) {
			logger.debug("No unapplied configuration changes to discard");
			return false;
		}

		final ConfigurationImportResult result;
		try {
			// On failure the exception is wrapped, cleanup is skipped and the flag stays set, so a
			// later call retries the whole discard.
			result = this.configurationImportService.importConfiguration(ConfigurationImportMode.DISCARD);
		} catch (final RuntimeException e) {
			logger.error("Failed to discard configuration changes", e);
			throw new DiscardConfigurationException(e);
		}
		try {
			// Cleanup runs only after a successful import and receives the key-source file
			// references from before and after it.
			this.fileCleanupService.cleanupAfterDiscard(result.previousKeySourceFileReferences(),
					result.importedKeySourceFileReferences());
		} catch (final RuntimeException e) {
			// Cleanup errors are only logged. The data is already restored, so the flag is still
			// reset and true is returned.
			logger.error("Configuration was restored, but discarded upload cleanup failed", e);
		}

		// Reset the unapplied changes flag after successful discard
		this.configStateService.resetUnappliedChanges();

		logger.info("Discarded all unapplied configuration changes");
		return true;
	}
}
