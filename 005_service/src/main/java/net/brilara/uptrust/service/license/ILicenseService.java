/*
 * Reports license state; a license counts as valid only when present, unexpired and correctly
 * signed.
 */
package net.brilara.uptrust.service.license;

import java.time.ZonedDateTime;
import java.util.Optional;

public interface ILicenseService {

  default boolean isValid() {
    return isLicensed() && !isExpired() && isSigned();
  }

  boolean isLicensed();

  boolean isExpired();

  boolean isSigned();

  Optional<ZonedDateTime> getExpiryDate();

}
