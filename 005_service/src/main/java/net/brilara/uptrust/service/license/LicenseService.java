/*
 * Answers license questions from the license and public key captured at construction. Each check
 * first tests presence, so an absent license is unlicensed, not expired, unsigned and has no
 * expiry date.
 */
package net.brilara.uptrust.service.license;

import java.security.PublicKey;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Optional;

import javax0.license3j.License;

public class LicenseService implements ILicenseService {

  private static final String EXPIRY_DATE_KEY = "expiryDate";

  private final Optional<License> license;
  private final PublicKey key;

  public LicenseService(final LicenseServiceConfiguration config) {
    if (config == null) {
      // Null configuration raises IllegalAccessError, which is an Error, not an exception.
      throw new IllegalAccessError("Configuration must not be null.");
    }
    this.license = config.getLicense();
    this.key = config.getPublicKey();
  }

  @Override
  public boolean isLicensed() {
    return license.isPresent();
  }

  @Override
  public boolean isExpired() {
    // An absent license counts as not expired; isValid still fails through isLicensed. A license
    // without an expiry date counts as expired.
    return isLicensed() && (license.get().get(EXPIRY_DATE_KEY) == null || license.get().isExpired());
  }

  @Override
  public boolean isSigned() {
    // Without a validation key a license is never reported as signed; otherwise license3j's isOK
    // checks the signature against the key.
    return isLicensed() && key != null && license.get().isOK(key);
  }

  @Override
  public Optional<ZonedDateTime> getExpiryDate() {
    if (!isLicensed()) {
      return Optional.empty();
    }
    // The Date is converted through epoch milliseconds into the JVM default zone, so the offset
    // returned depends on the host.
    final Date expiryDate = license.get().get(EXPIRY_DATE_KEY).getDate();
    final Instant instant = Instant.ofEpochMilli(expiryDate.getTime());
    final ZoneId zone = ZoneId.systemDefault();
    return Optional.of(ZonedDateTime.ofInstant(instant, zone));
  }

}
