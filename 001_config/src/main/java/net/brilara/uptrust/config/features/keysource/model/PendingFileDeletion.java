package net.brilara.uptrust.config.features.keysource.model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A file that a replaced or deleted key source no longer needs. FileCleanupService deletes it once
 * the gateway runs with the new configuration (or the change is discarded).
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Entity
@Table(name = "CONFIG_PENDING_FILE_DELETION")
public class PendingFileDeletion {

  @Id
  @GeneratedValue(strategy = GenerationType.UUID)
  private String id;

  private String filePath;

  private String keySourceId;

  private LocalDateTime createdAt;
}
