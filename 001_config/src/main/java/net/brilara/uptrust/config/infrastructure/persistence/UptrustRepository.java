package net.brilara.uptrust.config.infrastructure.persistence;

import java.util.Optional;

import net.brilara.uptrust.config.features.general.model.UptrustDto;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository for accessing the main {@link UptrustDto} aggregate through the {@link CrudRepository} API.
 */
@Repository
public interface UptrustRepository extends CrudRepository<UptrustDto, String> {

    /**
     * Retrieves the first available configuration ordered by UUID.
     *
     * @return optional {@link UptrustDto} entity
     */
    Optional<UptrustDto> findTopByOrderByUuidAsc();
}
