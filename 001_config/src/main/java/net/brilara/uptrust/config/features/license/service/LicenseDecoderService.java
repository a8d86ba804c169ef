package net.brilara.uptrust.config.features.license.service;

import java.io.ByteArrayInputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;

import javax0.license3j.License;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.LicenseReader;

import net.brilara.uptrust.config.features.license.model.DecodedLicenseDto;
import net.brilara.uptrust.service.license.LicenseValidationKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Decodes a base64 license3j binary license, checks its signature against the built-in key and
 * rejects expired licenses. Every failure reaches the caller as a RuntimeException.
 */
@Service
public class LicenseDecoderService {
  private static final Logger logger = LoggerFactory.getLogger(LicenseDecoderService.class);

  /**
   * Parses a base64 encoded license3j license data.
   *
   * @param base64License the base64 encoded license3j license data
   * @return DecodedLicenseDto containing parsed license information
   * @throws RuntimeException if license data cannot be parsed or validated
   */
  public DecodedLicenseDto decodeLicense(String base64License) {
    // A whitespace-only value counts as empty, so it is rejected before any decoding is tried.
    if (base64License == null || base64License.trim().isEmpty()) {
      logger.warn("Empty or null license data provided");
      throw new RuntimeException("License data is empty or null");
    }

    // The basic Base64 decoder throws IllegalArgumentException on line breaks or URL-safe
    // characters. Being a RuntimeException, it is rethrown unwrapped by the first catch below.
    try {
      // Decode the base64 data
      byte[] licenseBytes = Base64.getDecoder().decode(base64License);

      // Create input stream from the decoded bytes
      ByteArrayInputStream inputStream = new ByteArrayInputStream(licenseBytes);

      // Read and validate the license using license3j
      final License license;
      // Try-with-resources closes the reader even when read() fails.
      try (LicenseReader reader = new LicenseReader(inputStream)) {
        license = reader.read(IOFormat.BINARY);
      }

      logger.debug("Successfully parsed license3j license data");
      // Errors from here are already RuntimeExceptions carrying the "License validation failed: "
      // prefix, so the next catch passes them through unchanged.
      return extractLicenseInfo(license);

    } catch (RuntimeException e) {
      // Re-throw RuntimeExceptions with their original message
      throw e;
    } catch (Exception e) {
      // Only checked exceptions, such as I/O errors from the reader, get here and are wrapped.
      logger.error("Error decoding license3j data", e);
      throw new RuntimeException("Failed to decode license data: " + e.getMessage(), e);
    }
  }

  /**
   * Extracts license information and validates the license using the built-in
   * validation key.
   *
   * @param license the parsed license
   * @return DecodedLicenseDto containing parsed information
   */
  private DecodedLicenseDto extractLicenseInfo(License license) {
    // The outer catch wraps every failure, including a bad signature and expiry. For example, an
    // expired license yields "License validation failed: License is expired".
    try {
      // Validate the license using the built-in validation key
      boolean isSignatureValid = false;
      try {
        // The signature is checked before any field is read, so no value from an unsigned or
        // altered license reaches the result.
        isSignatureValid = license.isOK(LicenseValidationKey.KEY);
        logger.debug("License signature validation result: {}", isSignatureValid);
      } catch (Exception e) {
        logger.warn("Failed to validate license signature", e);
        throw new RuntimeException("License signature validation failed", e);
      }

      if (!isSignatureValid) {
        throw new RuntimeException("License signature is invalid");
      }

      String owner = null;
      String ownerEmail = null;
      String licenseType = null;
      String userTier = null;
      String licenseId = null;
      LocalDateTime expiryDateTime = null;
      // Each field is optional; missing ones stay null
      try {
        // Any exception, whether the feature is absent or has another type, leaves the field null
        // and is logged only at debug level.
        owner = license.get("owner").getString();
      } catch (Exception e) {
        logger.debug("No owner field found in license");
      }

      try {
        ownerEmail = license.get("ownerEmail").getString();
      } catch (Exception e) {
        logger.debug("No ownerEmail field found in license");
      }

      try {
        licenseType = license.get("licenseType").getString();
      } catch (Exception e) {
        logger.debug("No licenseType field found in license");
      }
      try {
        // The tier is stored as a long and becomes its decimal text, for example 25 becomes "25".
        userTier = Long.toString(license.get("userTier").getLong());
      } catch (Exception e) {
        logger.debug("No userTier field found in license");
      }

      // Extract license ID from the license3j license
      try {
        // Try to get as UUID first, then as string
        try {
          // A UUID-typed feature is tried first and a string feature second. If both fail,
          // licenseId stays null.
          licenseId = license.get("licenseId").getUUID().toString();
        } catch (Exception uuidException) {
          licenseId = license.get("licenseId").getString();
        }
      } catch (Exception e) {
        logger.debug("No licenseId field found in license");
      }
      // Try to get expiry date from the license3j license
      try {
        Date expiryDate = license.get("expiryDate").getDate();
        // Conversion uses the server's default zone, so both the expiry check and the shown date
        // depend on that zone.
        expiryDateTime = LocalDateTime.ofInstant(expiryDate.toInstant(), ZoneId.systemDefault());
      } catch (Exception e) {
        logger.debug("No expiry date field found in license");
      }

      // Check if license is expired
      if (expiryDateTime != null && expiryDateTime.isBefore(LocalDateTime.now())) {
        // A license without an expiryDate never counts as expired.
        throw new RuntimeException("License is expired");
      }

      // Format the licensed for string
      String licensedFor = formatLicensedFor(licenseType, userTier);

      // Format the valid until string
      String validUntil = formatValidUntil(expiryDateTime);

      DecodedLicenseDto result = DecodedLicenseDto.builder()
          .licensedTo(owner)
          .ownerEmail(ownerEmail)
          .licensedFor(licensedFor)
          .validUntil(validUntil)
          .licenseId(licenseId)
          .build();
      logger.info("Successfully parsed and validated license for owner: {}", owner);
      return result;
    } catch (Exception e) {
      logger.error("Error extracting license information: {}", e.getMessage());
      throw new RuntimeException("License validation failed: " + e.getMessage(), e);
    }
  }

  /**
   * Formats the license type and user tier into a human-readable string.
   *
   * @param licenseType the license type
   * @param userTier    the user tier
   * @return formatted string describing the license
   */
  private String formatLicensedFor(String licenseType, String userTier) {
    // Returning null rather than "" lets the result show the value as absent.
    if (licenseType == null && userTier == null) {
      return null;
    }

    // Examples: ("commercial", "25") gives "commercial use with 25 users", only a tier gives "25
    // users", and only a type gives "commercial use".
    StringBuilder result = new StringBuilder();

    if (licenseType != null) {
      result.append(licenseType).append(" use");
    }

    if (userTier != null) {
      if (licenseType != null) {
        result.append(" with ");
      }
      result.append(userTier).append(" users");
    }

    return result.toString();
  }

  /**
   * Formats the expiry date into a human-readable string.
   *
   * @param expiryDateTime the expiry date/time
   * @return formatted string describing when the license is valid until
   */
  private String formatValidUntil(LocalDateTime expiryDateTime) {
    if (expiryDateTime == null) {
      return null;
    }

    // The time of day is dropped, so only year, month and day are shown.
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    return expiryDateTime.format(formatter);
  }

  /**
   * Validates if the given license data is properly formatted.
   *
   * @param base64License the base64 encoded license3j license data
   * @return true if the license data appears to be valid format
   */
  public boolean isValidLicenseFormat(String base64License) {
    // Checks decoding and signature only, not expiry, so a signed but expired license returns
    // true. Failures return false instead of throwing.
    if (base64License == null || base64License.trim().isEmpty()) {
      return false;
    }

    try {
      // Try to decode and parse as license3j to validate format
      byte[] licenseBytes = Base64.getDecoder().decode(base64License);
      ByteArrayInputStream inputStream = new ByteArrayInputStream(licenseBytes);

      final License license;
      try (LicenseReader reader = new LicenseReader(inputStream)) {
        license = reader.read(IOFormat.BINARY);
      }

      // Validate the license signature as well
      boolean isSignatureValid = license.isOK(LicenseValidationKey.KEY);
      logger.debug("License format validation - signature valid: {}", isSignatureValid);
      return isSignatureValid;
    } catch (Exception e) {
      logger.debug("License format validation failed: {}", e.getMessage());
      return false;
    }
  }
}
