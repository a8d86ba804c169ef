package net.brilara.uptrust.config.infrastructure.storage;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.brilara.uptrust.config.features.fallbackkey.repository.FallbackKeySourceRepository;
import net.brilara.uptrust.config.features.keysource.model.PendingFileDeletion;
import net.brilara.uptrust.config.features.keysource.repository.KeySourceRepository;
import net.brilara.uptrust.config.infrastructure.persistence.PendingFileDeletionRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Coordinates deferred removal of uploaded files.
 */
@Service
public class FileCleanupService {

    private static final Logger logger = LoggerFactory.getLogger(FileCleanupService.class);

    private final PendingFileDeletionRepository pendingFileDeletionRepository;
    private final FileStorageService fileStorageService;
    private final KeySourceRepository keySourceRepository;
    private final FallbackKeySourceRepository fallbackKeySourceRepository;

    /**
     * Instantiates the cleanup service.
     *
     * @param pendingFileDeletionRepository repository storing delete instructions
     * @param fileStorageService            storage abstraction
     * @param keySourceRepository           repository of key sources referencing files
     * @param fallbackKeySourceRepository   repository of fallback key sources referencing files
     */
    @Autowired
    public FileCleanupService(PendingFileDeletionRepository pendingFileDeletionRepository, FileStorageService fileStorageService, KeySourceRepository keySourceRepository, FallbackKeySourceRepository fallbackKeySourceRepository) {
        this.pendingFileDeletionRepository = pendingFileDeletionRepository;
        this.fileStorageService = fileStorageService;
        this.keySourceRepository = keySourceRepository;
        this.fallbackKeySourceRepository = fallbackKeySourceRepository;
    }

    /**
     * Invoked after the application has successfully restarted with a new configuration.
     * Files pending deletion that are no longer referenced are now removed from disk.
     */
    public void cleanupAfterSuccessfulRestart() {
        // Each entry is handled on its own. A failure is logged and the loop goes on, leaving that
        // entry for the next run.
        List<PendingFileDeletion> pendingDeletions = pendingFileDeletionRepository.findAll();
        for (PendingFileDeletion pending : pendingDeletions) {
            try {
                // Check if file is still referenced by any keysource
                long referenceCount = countFileReferences(pending.getFilePath());
                if (referenceCount > 0) {
                    logger.info("File '{}' is still referenced by {} keysource(s), skipping deletion",
                            pending.getFilePath(), referenceCount);
                    // A file that is still referenced is kept, but its entry is dropped so later
                    // runs do not look at it again.
                    pendingFileDeletionRepository.deleteById(pending.getId());
                    continue;
                }
                processPendingDeletion(pending);
            } catch (Exception e) {
                logger.error("Failed to delete file: " + pending.getFilePath(), e);
            }
        }
    }

    /**
     * Counts how many times a configuration file is referenced across all KeySources and FallbackKeySources.
     *
     * @param configFile configuration file path to check
     * @return total count of references
     */
    private long countFileReferences(String configFile) {
        // References from key sources and fallback key sources are summed; any total above zero
        // keeps the file.
        return keySourceRepository.countByConfigFile(configFile) +
                fallbackKeySourceRepository.countByConfigFile(configFile);
    }

    /**
     * Invoked when the administrator discards the current configuration.
     *
     * @param previousKeySourceFileReferences file paths referenced by the previous configuration
     * @param importedKeySourceFileReferences file paths referenced by the restored configuration
     */
    public void cleanupAfterDiscard(Set<String> previousKeySourceFileReferences,
            Set<String> importedKeySourceFileReferences) {
        // Paths are compared in normalized form so that different spellings of the same file
        // match. Paths that fail to normalize are dropped.
        Set<String> restoredReferences = normalize(importedKeySourceFileReferences);
        Set<String> handledPendingReferences = new LinkedHashSet<>();
        for (PendingFileDeletion pending : pendingFileDeletionRepository.findAll()) {
            String normalized = normalize(pending.getFilePath());
            // A path that cannot be normalized can never match, so only its entry is removed and
            // no file is touched.
            if (normalized == null) {
                logger.warn("Invalid pending file path during discard cleanup; removing the stale deletion entry");
                pendingFileDeletionRepository.deleteById(pending.getId());
                continue;
            }
            // The restored configuration uses this file again, so the deletion is cancelled and
            // the file kept.
            if (restoredReferences.contains(normalized)) {
                pendingFileDeletionRepository.deleteById(pending.getId());
                logger.info("Cancelled pending deletion for restored file: {}", pending.getFilePath());
                continue;
            }
            // Recorded so the second pass does not try to delete the same file again.
            handledPendingReferences.add(normalized);
            processPendingDeletion(pending);
        }

        // A fresh set is built, so removing from it leaves the caller's sets unchanged. Example:
        // previous {a, b, c}, restored {b}, handled {a} leaves only c to delete here.
        Set<String> obsoleteReferences = normalize(previousKeySourceFileReferences);
        obsoleteReferences.removeAll(restoredReferences);
        obsoleteReferences.removeAll(handledPendingReferences);
        for (String obsoleteReference : obsoleteReferences) {
            deleteManagedFile(obsoleteReference);
        }
    }

    /**
     * Deletes the file of a pending entry if it is a managed upload and removes the entry.
     * Files outside the managed upload directory are kept; only the entry is removed.
     *
     * @param pending pending deletion entry
     */
    private void processPendingDeletion(PendingFileDeletion pending) {
        // Files outside the managed upload directory are never deleted; only the entry goes.
        if (!fileStorageService.isManagedUploadFile(pending.getFilePath())) {
            logger.info("Pending file '{}' is not a managed upload; preserving the file and removing the stale deletion entry",
                    pending.getFilePath());
            pendingFileDeletionRepository.deleteById(pending.getId());
            return;
        }
        try {
            fileStorageService.deleteUploadedFile(pending.getFilePath());
            // The entry is removed only after the file is gone. If deletion throws, the entry
            // stays for a later retry.
            pendingFileDeletionRepository.deleteById(pending.getId());
            logger.info("Deleted managed upload: {}", pending.getFilePath());
        } catch (Exception e) {
            logger.error("Failed to delete managed upload: " + pending.getFilePath(), e);
        }
    }

    /**
     * Deletes a file only when it is a managed upload.
     *
     * @param filePath previously transferred file reference
     */
    private void deleteManagedFile(String filePath) {
        if (!fileStorageService.isManagedUploadFile(filePath)) {
            logger.warn("Skipping file outside managed upload directory: {}", filePath);
            return;
        }

        try {
            fileStorageService.deleteUploadedFile(filePath);
            logger.info("Deleted discarded upload: {}", filePath);
        } catch (Exception e) {
            logger.error("Failed to delete discarded upload: " + filePath, e);
        }
    }

    private Set<String> normalize(Set<String> filePaths) {
        // Keeps input order and drops duplicates and paths that failed to normalize; a null set
        // throws.
        return filePaths.stream()
                .map(this::normalize)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private String normalize(String filePath) {
        try {
            // Any runtime failure becomes null, which callers treat as "skip this path".
            return fileStorageService.normalizeFileReference(filePath);
        } catch (RuntimeException e) {
            logger.warn("Cannot normalize file path during discard cleanup", e);
            return null;
        }
    }
}
