package net.brilara.uptrust.config.features.keysource.repository;

import net.brilara.uptrust.config.features.keysource.model.KeySourceDto;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Key source repository.
 */
@Repository
public interface KeySourceRepository extends CrudRepository<KeySourceDto, String> {

    /**
     * Count key sources by config file path.
     * 
     * @param filePath the config file path
     * @return number of key sources
     */
    @Query("SELECT COUNT(ks) FROM KeySourceDto ks WHERE ks.config.file = :filePath")
    long countByConfigFile(@Param("filePath") String filePath);

}
