package net.brilara.uptrust.config.features.fallbackkey.repository;

import net.brilara.uptrust.config.features.fallbackkey.model.FallbackKeySourceDto;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Repository interface for FallbackKeySourceDto entities.
 *
 * <p>This repository provides standard CRUD operations for fallback key source
 * entities.
 *
 * @see FallbackKeySourceDto
 * @see CrudRepository
 */
@Repository
public interface FallbackKeySourceRepository extends CrudRepository<FallbackKeySourceDto, String> {

  /**
   * Counts the number of fallback key sources that reference the given file path.
   *
   * @param filePath the file path to check for references
   * @return the number of fallback key sources referencing this file path
   */
  @Query("SELECT COUNT(fks) FROM FallbackKeySourceDto fks WHERE fks.config.file = :filePath")
  long countByConfigFile(@Param("filePath") String filePath);
}
