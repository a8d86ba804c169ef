/*
 * Holds the license and the public key that checks its signature. The license is wrapped in an
 * Optional that is never null.
 */
package net.brilara.uptrust.service.license;

import java.security.PublicKey;
import java.util.Optional;

import javax0.license3j.License;

public class LicenseServiceConfiguration {

  private Optional<License> license;
  private PublicKey key;

  public LicenseServiceConfiguration() {
    setLicense(null);
  }

  public LicenseServiceConfiguration(final License license) {
    setLicense(license);
  }

  /**
   * Takes over the other instance's Optional and key references; later setters on either object do
   * not affect the other.
   */
  public LicenseServiceConfiguration(final LicenseServiceConfiguration config) {
    this.license = config.getLicense();
    this.key = config.getPublicKey();
  }

  public Optional<License> getLicense() {
    return license;
  }

  public void setLicense(final License license) {
    // Converts null to Optional.empty, which the no-argument and license constructors rely on to
    // keep getLicense non-null.
    this.license = Optional.ofNullable(license);
  }

  public PublicKey getPublicKey() {
    return key;
  }

  public void setPublicKey(final PublicKey key) {
    this.key = key;
  }

}
