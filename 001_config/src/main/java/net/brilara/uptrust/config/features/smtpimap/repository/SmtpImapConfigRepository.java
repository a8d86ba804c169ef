/*
 * Spring Data repository for stored SMTP/IMAP configuration rows keyed by String id; the derived
 * query sorts by id ascending and returns the first row, or empty when none exist.
 */
package net.brilara.uptrust.config.features.smtpimap.repository;

import java.util.Optional;

import net.brilara.uptrust.config.features.smtpimap.model.SmtpImapConfigDto;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SmtpImapConfigRepository extends CrudRepository<SmtpImapConfigDto, String> {
    /**
     * Find the SMTP/IMAP configuration with the lowest id
     */
    Optional<SmtpImapConfigDto> findTopByOrderByIdAsc();
}
