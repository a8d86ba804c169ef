package net.brilara.uptrust.config.features.license.service;

import net.brilara.uptrust.config.features.general.model.LicenseDto;
import net.brilara.uptrust.config.features.general.model.UptrustDto;
import net.brilara.uptrust.config.features.license.model.DecodedLicenseDto;
import net.brilara.uptrust.config.features.license.model.LicenseDataDto;
import net.brilara.uptrust.config.infrastructure.persistence.UptrustRepository;
import net.brilara.uptrust.config.shared.exception.ConfigurationNotFoundException;
import net.brilara.uptrust.config.shared.exception.LicenseInvalidException;
import net.brilara.uptrust.config.shared.exception.LicenseNotConfiguredException;
import net.brilara.uptrust.config.shared.exception.LicenseNotProvidedException;
import net.brilara.uptrust.service.config.defaults.LicenseDefaults;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and stores the license held on the single Uptrust configuration, the first one by UUID.
 */
@Service
public class LicenseService {

  private static final Logger logger = LoggerFactory.getLogger(LicenseService.class);

  private final UptrustRepository uptrustRepository;
  private final LicenseDecoderService licenseDecoderService;

  public LicenseService(
      UptrustRepository uptrustRepository,
      LicenseDecoderService licenseDecoderService) {
    this.uptrustRepository = uptrustRepository;
    this.licenseDecoderService = licenseDecoderService;
  }

  /**
   * Gets the current license data from the uptrust configuration.
   *
   * @return LicenseDataDto containing the license information
   * @throws LicenseNotConfiguredException if license is not configured
   * @throws LicenseInvalidException       if license data is invalid or cannot be
   *                                       parsed
   */
  public LicenseDataDto getCurrentLicense() {
    // Get the single uptrust configuration instance
    UptrustDto uptrustConfig = uptrustRepository.findTopByOrderByUuidAsc()
        .orElseThrow(LicenseNotConfiguredException::new);

    LicenseDto rawLicense = uptrustConfig.getLicense();
    // A missing license object, a null raw value and a blank raw value are all reported as not
    // configured.
    if (rawLicense == null || rawLicense.getLicenseRaw() == null ||
        rawLicense.getLicenseRaw().trim().isEmpty()) {
      throw new LicenseNotConfiguredException();
    }

    // Try to decode license data, if it fails, treat as invalid
    DecodedLicenseDto decodedLicense;
    try {
      // Any decoder failure, whether bad base64, a bad signature or expiry, becomes
      // LicenseInvalidException with the cause kept.
      decodedLicense = licenseDecoderService.decodeLicense(rawLicense.getLicenseRaw());
    } catch (Exception e) {
      logger.warn("Failed to decode license: {}", e.getMessage());
      throw new LicenseInvalidException("Failed to decode license", e);
    }

    return LicenseDataDto.of(rawLicense, decodedLicense);
  }

  /**
   * Updates or creates the license configuration with the provided raw license
   * data.
   * If the license is saved but cannot be decoded afterwards, an empty decoded
   * result is returned.
   *
   * @param licenseRequestDto the request containing the raw license data
   * @return the updated LicenseDataDto
   * @throws LicenseNotProvidedException   if license data is not provided
   * @throws ConfigurationNotFoundException if base configuration is not found
   * @throws LicenseInvalidException       if the license format or signature is
   *                                       invalid
   */
  @Transactional
  public LicenseDataDto updateLicense(LicenseDataDto licenseRequestDto) {
    LicenseDto licenseDto = licenseRequestDto.getRawLicense();
    // A blank license is rejected before the configuration is loaded.
    if (licenseDto == null || licenseDto.getLicenseRaw() == null || licenseDto.getLicenseRaw().trim().isEmpty()) {
      throw new LicenseNotProvidedException();
    }

    // Unlike getCurrentLicense, a missing configuration here is ConfigurationNotFoundException
    // rather than LicenseNotConfiguredException.
    UptrustDto uptrustConfig = uptrustRepository.findTopByOrderByUuidAsc()
        .orElseThrow(() -> new ConfigurationNotFoundException("Cannot update license - Uptrust configuration not found"));

    // Format and signature are checked before saving, but expiry is not, so an expired signed
    // license is still stored.
    if (!licenseDecoderService.isValidLicenseFormat(licenseDto.getLicenseRaw())) {
      throw new LicenseInvalidException("Invalid license format");
    }

    LicenseDto license = uptrustConfig.getLicense();
    if (license == null) {
      license = new LicenseDto();
      uptrustConfig.setLicense(license);
    }

    license.setLicenseRaw(licenseDto.getLicenseRaw());
    // When the request gives no format, the name of LicenseDefaults.FORMAT is stored.
    license.setLicenseFormat(licenseDto.getLicenseFormat() != null ? licenseDto.getLicenseFormat()
        : LicenseDefaults.FORMAT.name());

    // The decode below catches its own errors, so its failure never rolls back this save.
    uptrustRepository.save(uptrustConfig);

    DecodedLicenseDto decodedLicense;
    try {
      decodedLicense = licenseDecoderService.decodeLicense(license.getLicenseRaw());
    } catch (Exception e) {
      logger.warn("License saved but has validation issues: {}", e.getMessage());
      // An expired license ends up here and is returned as saved with an empty decoded part.
      decodedLicense = DecodedLicenseDto.builder().build();
    }
    return LicenseDataDto.of(license, decodedLicense);
  }
}
