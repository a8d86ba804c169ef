/*
 * Reads a license3j license from configuration and wraps it, with an optional validation key, into
 * a LicenseService. from picks one source in fixed priority (raw text, then file, then URL) and
 * parses it in the configured format. On a failure it logs the problem and yields a null license,
 * which the built service treats as unlicensed. The builder collects settings in one mutable
 * configuration, and build hands the service a copy, so later builder calls do not alter a service
 * already built.
 */
package net.brilara.uptrust.service.license;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.PublicKey;

import javax0.license3j.License;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.LicenseReader;

import net.brilara.cryptography.Constants;
import net.brilara.uptrust.service.config.converter.EnumConverter;
import net.brilara.uptrust.service.config.defaults.LicenseDefaults;

import org.apache.commons.configuration2.ImmutableConfiguration;
import org.slf4j.LoggerFactory;

public class LicenseServiceBuilder {

  private static final String FORMAT_KEY = "format";
  private static final String FILE_KEY = "file";
  private static final String URL_KEY = "url";
  private static final String RAW_KEY = "raw";

  private final LicenseServiceConfiguration config = new LicenseServiceConfiguration();

  public static final LicenseServiceBuilder empty() {
    return new LicenseServiceBuilder();
  }

  /**
   * from never sets a public key; without a later validateWith call the built service reports
   * isSigned as false.
   */
  public static final LicenseServiceBuilder from(final ImmutableConfiguration config) {
    return LicenseServiceBuilder
        .empty()
        .license(readLicense(config));
  }

  private static License readLicense(final ImmutableConfiguration config) {
    // The format comes from the "format" key, falling back to LicenseDefaults.FORMAT when it is
    // absent.
    final IOFormat format = new EnumConverter<>(IOFormat.class)
        .from(config, FORMAT_KEY)
        .get(LicenseDefaults.FORMAT);
    // Only the first present key is used: with both "raw" and "file" set, the file is ignored.
    if (config.containsKey(RAW_KEY)) {
      return readRawLicense(config.getString(RAW_KEY), format);
    } else if (config.containsKey(FILE_KEY)) {
      return readLicenseFromFile(config.getString(FILE_KEY), format);
    } else if (config.containsKey(URL_KEY)) {
      return readLicenseFromUrl(config.getString(URL_KEY), format);
    } else {
      // A missing source is logged at error level but not thrown; the builder then holds an empty
      // license.
      LoggerFactory.getLogger(LicenseServiceBuilder.class).error("No Uptrust license configured.");
      return null;
    }
  }

  private static License readRawLicense(final String rawLicense, final IOFormat format) {
    LoggerFactory
        .getLogger(LicenseServiceBuilder.class)
        .info("Reading raw Uptrust license data ({} format).", format);
    // The raw text is encoded as UTF-8 bytes before parsing.
    final ByteArrayInputStream is = new ByteArrayInputStream(rawLicense.getBytes(Constants.UTF8_CHARSET));
    try {
      return readLicense(is, format);
    } catch (final Exception e) {
      // Text over 16 characters is logged as its first and last 8 characters: a 20-character value
      // shows characters 0-7, "..." and 12-19. Text of 16 or fewer characters is logged whole.
      final String shortenedLicense = rawLicense.length() > 16
          ? rawLicense.substring(0, 8) + "..." + rawLicense.substring(rawLicense.length() - 8)
          : rawLicense;
      LoggerFactory
          .getLogger(LicenseServiceBuilder.class)
          .error("Could not parse raw Uptrust license data \"" + shortenedLicense + "\" (Format: " + format + ").", e);
      return null;
    }
  }

  private static License readLicenseFromFile(final String fileName, final IOFormat format) {
    LoggerFactory
        .getLogger(LicenseServiceBuilder.class)
        .info("Reading Uptrust license from file \"{}\" ({} format).", fileName, format);
    final File file = new File(fileName);
    try {
      // A missing file surfaces as an exception from FileInputStream and is logged below. An
      // opened stream passes to readLicense, whose try-with-resources closes the reader wrapping
      // it.
      return readLicense(new FileInputStream(file), format);
    } catch (final Exception e) {
      LoggerFactory
          .getLogger(LicenseServiceBuilder.class)
          .error("Could not read Uptrust license data from file \"" + file + "\" (Format: " + format + ").", e);
      return null;
    }
  }

  private static License readLicenseFromUrl(final String licenseUrl, final IOFormat format) {
    LoggerFactory
        .getLogger(LicenseServiceBuilder.class)
        .info("Reading Uptrust license from URL \"{}\" ({} format).", licenseUrl, format);
    final URL url;
    try {
      // The string is parsed as a URI before conversion, so a syntax error returns null before any
      // connection is opened.
      url = new URI(licenseUrl).toURL();
    } catch (MalformedURLException | URISyntaxException e) {
      LoggerFactory
          .getLogger(LicenseServiceBuilder.class)
          .error("Could not parse Uptrust license URL: " + licenseUrl, e);
      return null;
    }
    try {
      // openStream connects here, so network errors are caught and logged like parse errors.
      return readLicense(url.openStream(), format);
    } catch (final Exception e) {
      LoggerFactory
          .getLogger(LicenseServiceBuilder.class)
          .error("Could not read Uptrust license data from URL \"" + url + "\" (Format: " + format + ").", e);
      return null;
    }
  }

  /**
   * Wraps the stream in a buffer and lets IOException propagate to the three callers, which each
   * catch and log it.
   */
  private static License readLicense(final InputStream is, final IOFormat format) throws IOException {
    try (
        LicenseReader reader = new LicenseReader(new BufferedInputStream(is));) {
      return reader.read(format);
    }
  }

  private LicenseServiceBuilder() {
  }

  /**
   * A null license is accepted and stored as an empty Optional.
   */
  public LicenseServiceBuilder license(final License license) {
    config.setLicense(license);
    return this;
  }

  public LicenseServiceBuilder validateWith(final PublicKey key) {
    config.setPublicKey(key);
    return this;
  }

  public LicenseService build() {
    // The copy decouples the service from this builder's mutable configuration.
    return new LicenseService(new LicenseServiceConfiguration(config));
  }

}
