package net.brilara.uptrust.config.features.defaultkey.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.brilara.uptrust.config.features.domainkey.model.DomainKeyDto;

/**
 * API DTO for the whole Default Keys view in a single response. Combines the fallback section
 * (toggle, fallback email, per-cryptography fallback key rows) with the default domain keys.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DefaultKeysDto {
  /**
   * Primitive, so an unset builder value is false; Lombok names the getter isFallbackEnabled().
   */
  private boolean fallbackEnabled;
  private String fallbackEmail;
  /**
   * Left null, not empty, when unset.
   */
  private List<FallbackKeyRowDto> fallbackKeys;
  private List<DomainKeyDto> domainKeys;
}
