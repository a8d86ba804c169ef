package net.brilara.uptrust.config.infrastructure.persistence;

import net.brilara.uptrust.config.features.keysource.model.PendingFileDeletion;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository for accessing persisted pending file delete entries.
 */
@Repository
public interface PendingFileDeletionRepository extends JpaRepository<PendingFileDeletion, String> {
}
