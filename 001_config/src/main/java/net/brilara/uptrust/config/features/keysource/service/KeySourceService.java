package net.brilara.uptrust.config.features.keysource.service;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.brilara.uptrust.config.features.general.model.UptrustDto;
import net.brilara.uptrust.config.features.keysource.model.KeySourceConfigAuthDto;
import net.brilara.uptrust.config.features.keysource.model.KeySourceConfigDto;
import net.brilara.uptrust.config.features.keysource.model.KeySourceConfigEnvDto;
import net.brilara.uptrust.config.features.keysource.model.KeySourceDisplayType;
import net.brilara.uptrust.config.features.keysource.model.KeySourceDto;
import net.brilara.uptrust.config.features.keysource.model.PendingFileDeletion;
import net.brilara.uptrust.config.features.keysource.validation.KeySourceConnectionValidator;
import net.brilara.uptrust.config.features.keysource.validation.KeySourceValidator;
import net.brilara.uptrust.config.infrastructure.password.ConfigPasswordService;
import net.brilara.uptrust.config.infrastructure.persistence.PendingFileDeletionRepository;
import net.brilara.uptrust.config.infrastructure.persistence.UptrustRepository;
import net.brilara.uptrust.config.infrastructure.storage.FileStorageService;
import net.brilara.uptrust.config.shared.exception.ConfigurationNotFoundException;
import net.brilara.uptrust.config.shared.exception.FileOperationException;
import net.brilara.uptrust.config.shared.exception.KeySourceNotFoundException;
import net.brilara.uptrust.config.shared.exception.KeySourceValidationException;
import net.brilara.uptrust.config.shared.exception.ValidationException;
import net.brilara.uptrust.config.shared.validation.HostFormatValidator;
import net.brilara.uptrust.service.config.defaults.KeyServerDefaults;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for managing key source operations. Handles CRUD operations, file uploads, and connection
 * validation.
 */
@Service
public class KeySourceService {

  private static final Logger logger = LoggerFactory.getLogger(KeySourceService.class);

  private final UptrustRepository uptrustRepository;
  private final KeySourceValidator keySourceValidator;
  private final KeySourceConnectionValidator connectionValidator;
  private final FileStorageService fileStorageService;
  private final PendingFileDeletionRepository pendingFileDeletionRepository;
  private final ConfigPasswordService passwordService;

  @Autowired
  public KeySourceService(
      UptrustRepository uptrustRepository,
      KeySourceValidator keySourceValidator,
      KeySourceConnectionValidator connectionValidator,
      FileStorageService fileStorageService,
      PendingFileDeletionRepository pendingFileDeletionRepository,
      ConfigPasswordService passwordService) {
    this.uptrustRepository = uptrustRepository;
    this.keySourceValidator = keySourceValidator;
    this.connectionValidator = connectionValidator;
    this.fileStorageService = fileStorageService;
    this.pendingFileDeletionRepository = pendingFileDeletionRepository;
    this.passwordService = passwordService;
  }

  /**
   * Get all key sources.
   *
   * @return list of all key sources
   * @throws ConfigurationNotFoundException if configuration not found
   */
  public List<KeySourceDto> getAllKeySources() {
    // Every operation in this class works on the single configuration that comes first in
    // ascending UUID order. A missing configuration throws instead of yielding an empty list.
    return uptrustRepository.findTopByOrderByUuidAsc()
        .map(uptrust -> uptrust.getKeyManagement().getKeysources())
        .orElseThrow(() -> new ConfigurationNotFoundException(
            "Cannot retrieve key sources - Uptrust configuration not found"));
  }

  /**
   * Derive displayType from existing XML fields.
   * This is the reverse mapping from KeySourceDisplayType to XML types, but applied
   * when LOADING from XML to display in UI.
   *
   * @param keySource the key source DTO with XML fields
   * @return the derived display type
   */
  public KeySourceDisplayType deriveDisplayTypeFromXml(KeySourceDto keySource) {
    KeySourceDto.KeySourceType type = keySource.getType();
    KeySourceDto.KeySourceCryptography crypto = keySource.getCryptography();
    KeySourceConfigDto.KeySourceConfigKeystoreType configType =
        keySource.getConfig() != null ? keySource.getConfig().getType() : null;

    // Keystore-based types (SMIME)
    if (type == KeySourceDto.KeySourceType.keystore && crypto == KeySourceDto.KeySourceCryptography.SMIME) {
      if (configType == KeySourceConfigDto.KeySourceConfigKeystoreType.PKCS7) {
        return KeySourceDisplayType.PKCS7;
      } else if (configType == KeySourceConfigDto.KeySourceConfigKeystoreType.PKCS12) {
        return KeySourceDisplayType.PKCS12;
      } else if (configType == KeySourceConfigDto.KeySourceConfigKeystoreType.BKS) {
        return KeySourceDisplayType.BKS;
      }
    }

    // Keystore-based types (PGP)
    if (type == KeySourceDto.KeySourceType.keystore && crypto == KeySourceDto.KeySourceCryptography.PGP) {
      return KeySourceDisplayType.GNUPG;
    }

    // Non-keystore types
    if (type == KeySourceDto.KeySourceType.keybox && crypto == KeySourceDto.KeySourceCryptography.PGP) {
      return KeySourceDisplayType.KEYBOX;
    }
    if (type == KeySourceDto.KeySourceType.ldap && crypto == KeySourceDto.KeySourceCryptography.SMIME) {
      return KeySourceDisplayType.LDAPSMIME;
    }
    if (type == KeySourceDto.KeySourceType.ldap && crypto == KeySourceDto.KeySourceCryptography.PGP) {
      return KeySourceDisplayType.LDAPPGP;
    }
    if (type == KeySourceDto.KeySourceType.globaldirectory && crypto == KeySourceDto.KeySourceCryptography.PGP) {
      return KeySourceDisplayType.GLOBALDIRECTORY;
    }
    if (type == KeySourceDto.KeySourceType.keyserver && crypto == KeySourceDto.KeySourceCryptography.PGP) {
      return KeySourceDisplayType.KEYSERVER;
    }

    // No known combination matched
    throw new IllegalStateException("Cannot derive displayType from XML fields: " +
        "type=" + type + ", crypto=" + crypto + ", configType=" + configType);
  }

  /**
   * Parse LDAP URL from XML hostURL field and populate UI fields.
   *
   * <p>Extracts host, SSL flag, and port from the URL using Java's built-in {@link URI} parser.
   * Called when loading LDAP key sources to populate form fields.
   *
   * @param keySource the key source DTO to populate
   */
  private void parseLdapUrlFromXml(KeySourceDto keySource) {
    if (keySource.getConfig() == null) {
      return;
    }

    KeySourceConfigDto config = keySource.getConfig();
    String hostURL = config.getHostURL();

    if (hostURL == null || hostURL.trim().isEmpty()) {
      return;
    }

    try {
      hostURL = hostURL.trim();
      URI ldapUri = new URI(hostURL);

      String scheme = ldapUri.getScheme();
      if (scheme == null
          || (!scheme.equalsIgnoreCase("ldap") && !scheme.equalsIgnoreCase("ldaps"))
          || ldapUri.getHost() == null) {
        // Throwing here sends a wrong scheme or missing host into the same catch as a malformed
        // URL. The UI fields are then left unchanged.
        throw new URISyntaxException(hostURL, "Expected an ldap or ldaps URL with a host");
      }

      String host = HostFormatValidator.normalize(ldapUri.getHost());
      Integer port = ldapUri.getPort() >= 0 ? ldapUri.getPort() : null;

      // Populate UI fields
      config.setLdapHost(host);
      config.setLdapSsl(scheme.equalsIgnoreCase("ldaps"));
      config.setLdapPort(port);

      logger.debug(
          "Parsed LDAP URL from XML: host={}, ssl={}, port={}",
          host,
          config.getLdapSsl(),
          port);
    } catch (Exception e) {
      // A parse failure is only logged, so loading the key source continues with the raw hostURL.
      logger.warn("Failed to parse LDAP URL from XML: {}", hostURL, e);
    }
  }

  /**
   * Add a new key source. Validates the configuration and tests connectivity before adding. If
   * the connection test or saving fails, the uploaded file (if any) is removed.
   *
   * @param keySource the key source to add
   * @return the added key source
   * @throws ValidationException if validation fails
   * @throws KeySourceValidationException if connection test fails
   */
  @Transactional
  public KeySourceDto addKeySource(KeySourceDto keySource) {
    // Normalize format fields before further processing.
    normalizeFormatFields(keySource);

    // Populate type fields from displayType if present (UI-configured entries)
    populateTypeFieldsFromDisplayType(keySource);

    // This runs after populateTypeFieldsFromDisplayType because the defaults are keyed on
    // displayType. deriveAuthType must come before validation so that partial credentials end up
    // as simple and are rejected.
    applyConditionalDefaults(keySource);
    deriveAuthType(keySource);

    // 1. Validate configuration
    List<String> validationErrors = keySourceValidator.validate(keySource);
    // Validation runs before handleFileUpload, so no file is stored for input that fails
    // validation.
    if (!validationErrors.isEmpty()) {
      throw new ValidationException("Key source", validationErrors);
    }

    // 2. Handle file upload if present
    boolean newFileUploaded = handleFileUpload(keySource, null);

    // 3. Resolve passwords with cipher metadata
    KeySourceConnectionValidator.PasswordWithCipher mainPw = (keySource.getConfig() != null)
        ? resolveEffectivePassword(keySource.getConfig().getPassword(), null, null)
        : KeySourceConnectionValidator.PasswordWithCipher.EMPTY;
    KeySourceConnectionValidator.PasswordWithCipher authPw = (keySource.getConfig() != null)
        ? resolveEffectiveAuthPassword(keySource.getConfig(), null)
        : KeySourceConnectionValidator.PasswordWithCipher.EMPTY;

    // 4. Connection test
    try {
      // The connection test sees the plain or stored password before encryption. On failure, only
      // a file stored by this call is marked for deletion.
      connectionValidator.validate(keySource, mainPw, authPw);
    } catch (KeySourceValidationException e) {
      if (newFileUploaded) {
        deleteAssociatedFile(keySource);
      }
      throw e;
    }

    // 5. Encrypt passwords (all validation passed)
    encryptAndSetPasswords(keySource, mainPw, authPw);

    // 6. Add to collection
    try {
      UptrustDto uptrust =
          uptrustRepository
              .findTopByOrderByUuidAsc()
              .orElseThrow(
                  () ->
                      new ConfigurationNotFoundException(
                          "Cannot add key source - Uptrust configuration not found"));

      List<KeySourceDto> keySources = uptrust.getKeyManagement().getKeysources();

      // Assign priority one higher than the current maximum (0 for an empty list)
      keySource.setPriority(
          keySources.isEmpty()
              ? 0
              : keySources.stream()
                      .mapToInt(ks -> ks.getPriority() != null ? ks.getPriority() : 0)
                      .max()
                      .orElse(-1)
                  + 1);

      keySources.add(keySource);
      UptrustDto savedUptrust = uptrustRepository.save(uptrust);

      logger.info("Added new key source with priority {}", keySource.getPriority());
      // The entry is looked up again in the saved configuration by id, so the caller gets the
      // object held by the saved result.
      return savedUptrust.getKeyManagement().getKeysources().stream()
          .filter(ks -> ks.getId().equals(keySource.getId()))
          .findFirst()
          .orElseThrow(() -> new RuntimeException("Failed to retrieve saved key source with ID: "
              + keySource.getId()));
    } catch (Exception e) {
      // Any failure while saving, including a missing configuration, marks the newly stored file
      // for deletion before the exception is rethrown.
      if (newFileUploaded) {
        deleteAssociatedFile(keySource);
      }
      throw e;
    }
  }

  /**
   * Update an existing key source. Validates the configuration and tests connectivity before
   * updating. Manages file operations: uploads new files, deletes old files when file fields are
   * cleared.
   *
   * @param uuid UUID of the key source to update
   * @param keySource the updated key source data
   * @return the updated key source
   * @throws KeySourceNotFoundException if key source not found
   * @throws ValidationException if validation fails
   * @throws KeySourceValidationException if connection test fails
   */
  public KeySourceDto updateKeySource(String uuid, KeySourceDto keySource) {
    UptrustDto uptrust =
        uptrustRepository
            .findTopByOrderByUuidAsc()
            .orElseThrow(
                () ->
                    new ConfigurationNotFoundException(
                        "Cannot update key source - Uptrust configuration not found"));

    List<KeySourceDto> keySources = uptrust.getKeyManagement().getKeysources();

    KeySourceDto existingKeySource =
        keySources.stream()
            .filter(ks -> ks.getUuid().equals(uuid))
            .findFirst()
            .orElseThrow(() -> new KeySourceNotFoundException(uuid));

    // Normalize format fields before further processing.
    normalizeFormatFields(keySource);

    // Populate type fields from displayType if present (UI-configured entries)
    populateTypeFieldsFromDisplayType(keySource);

    applyConditionalDefaults(keySource);
    deriveAuthType(keySource);

    // 1. Validate new configuration
    List<String> validationErrors = keySourceValidator.validate(keySource);
    if (!validationErrors.isEmpty()) {
      throw new ValidationException("Key source", validationErrors);
    }

    // The position is captured so the updated entry replaces the old one in place at the same list
    // index.
    int index = keySources.indexOf(existingKeySource);

    // 2. Handle file upload if present
    boolean newFileUploaded = handleFileUpload(keySource, existingKeySource);

    // 3. Resolve passwords with cipher metadata
    KeySourceConfigDto config = keySource.getConfig();
    KeySourceConfigDto existingConfig = existingKeySource.getConfig();
    KeySourceConnectionValidator.PasswordWithCipher mainPw = (config != null)
        ? resolveEffectivePassword(config.getPassword(),
            existingConfig != null ? existingConfig.getPassword() : null,
            existingConfig != null ? existingConfig.getPasswordCipher() : null)
        : KeySourceConnectionValidator.PasswordWithCipher.EMPTY;
    KeySourceConnectionValidator.PasswordWithCipher authPw = (config != null)
        ? resolveEffectiveAuthPassword(config, existingConfig)
        : KeySourceConnectionValidator.PasswordWithCipher.EMPTY;

    // 4. Connection test
    try {
      connectionValidator.validate(keySource, mainPw, authPw);
    } catch (KeySourceValidationException e) {
      if (newFileUploaded) {
        deleteAssociatedFile(keySource);
      }
      throw e;
    }

    // 5. Encrypt passwords (all validation passed)
    encryptAndSetPasswords(keySource, mainPw, authPw);

    // 6. Preserve environment settings
    preserveEnvironmentSettings(keySource, existingKeySource);

    // 7. Update in collection
    try {
      // The submitted DTO replaces the stored one wholesale, so fields not resolved above come
      // from the request.
      keySources.set(index, keySource);
      UptrustDto savedUptrust = uptrustRepository.save(uptrust);
      if (newFileUploaded) {
        deleteAssociatedFile(existingKeySource);
      }

      logger.info("Updated key source with UUID: {}", uuid);
      return savedUptrust.getKeyManagement().getKeysources().stream()
          .filter(ks -> ks.getId().equals(keySource.getId()))
          .findFirst()
          .orElseThrow();
    } catch (Exception e) {
      if (newFileUploaded) {
        deleteAssociatedFile(keySource);
      }
      throw e;
    }
  }

  /** Apply defaults to a key source DTO after XML loading for UI presentation. */
  public void applyXmlLoadDefaults(KeySourceDto keySource) {
    // The URL is parsed first so that ldapHost, ldapSsl and ldapPort are populated before the
    // defaults run.
    parseLdapUrlFromXml(keySource);
    applyConditionalDefaults(keySource);
    deriveAuthType(keySource);
  }

  /** Apply conditional defaults based on key source type. */
  private void applyConditionalDefaults(KeySourceDto keySource) {
    if (keySource.getConfig() == null) {
      return;
    }

    // The defaults are keyed on displayType, so an entry without a displayType receives none of
    // them.
    KeySourceDisplayType displayType = keySource.getDisplayType();

    // Default: keyserver timeout -> 20 seconds
    if (displayType == KeySourceDisplayType.KEYSERVER
        && keySource.getConfig().getTimeout() == null) {
      // 20000 ms is 20 seconds. The default applies only when no timeout is set.
      keySource.getConfig().setTimeout(KeyServerDefaults.TIMEOUT_MS);
      logger.debug("Applied default timeout ({}ms) for keyserver", KeyServerDefaults.TIMEOUT_MS);
    }

    // Default: LDAP emailAttribute -> "mail"
    if ((displayType == KeySourceDisplayType.LDAPPGP
        || displayType == KeySourceDisplayType.LDAPSMIME)
        && (keySource.getConfig().getEmailAttribute() == null
            || keySource.getConfig().getEmailAttribute().isEmpty())) {
      keySource.getConfig().setEmailAttribute("mail");
      logger.debug("Applied default emailAttribute '{}' for LDAP key source", "mail");
    }
  }

  /**
   * Populate KeySourceType and KeySourceConfigKeystoreType from KeySourceDisplayType.
   *
   * <p>When a user creates a key source via UI, they select a displayType (e.g., PKCS7, PKCS12).
   * This method populates the corresponding XML fields (type, config.type) to ensure
   * consistent data exists on save.
   *
   * Note: cryptography is NOT set here.
   *
   * @param keySource the key source DTO with displayType to map
   */
  private void populateTypeFieldsFromDisplayType(KeySourceDto keySource) {
    // Only populate if displayType is present (UI-configured entry)
    // If displayType is null, assume entry was loaded from XML with explicit type/config fields
    KeySourceDisplayType displayType = keySource.getDisplayType();
    if (displayType == null) {
      // The type and config.type fields are kept exactly as given.
      return; // No displayType - entry has XML-defined fields
    }

    // Ensure config exists
    if (keySource.getConfig() == null) {
      // A config is created so that the switch below can always set config.type.
      keySource.setConfig(new net.brilara.uptrust.config.features.keysource.model
          .KeySourceConfigDto());
    }

    // Map displayType to XML fields: type and config.type (NOT cryptography)
    switch (displayType) {
      case PKCS7:
        keySource.setType(KeySourceDto.KeySourceType.keystore);
        keySource.getConfig().setType(
            net.brilara.uptrust.config.features.keysource.model.KeySourceConfigDto
                .KeySourceConfigKeystoreType.PKCS7);
        break;

      case PKCS12:
        keySource.setType(KeySourceDto.KeySourceType.keystore);
        keySource.getConfig().setType(
            net.brilara.uptrust.config.features.keysource.model.KeySourceConfigDto
                .KeySourceConfigKeystoreType.PKCS12);
        break;

      case BKS:
        keySource.setType(KeySourceDto.KeySourceType.keystore);
        keySource.getConfig().setType(
            net.brilara.uptrust.config.features.keysource.model.KeySourceConfigDto
                .KeySourceConfigKeystoreType.BKS);
        break;

      case GNUPG:
        keySource.setType(KeySourceDto.KeySourceType.keystore);
        // Clearing config.type for types that have no keystore format keeps a type from an earlier
        // keystore selection from remaining on the entry.
        keySource.getConfig().setType(null); // GNUPG has no specific config type
        break;

      case KEYBOX:
        keySource.setType(KeySourceDto.KeySourceType.keybox);
        keySource.getConfig().setType(null);
        break;

      case LDAPSMIME:
        keySource.setType(KeySourceDto.KeySourceType.ldap);
        keySource.getConfig().setType(null);
        break;

      case LDAPPGP:
        keySource.setType(KeySourceDto.KeySourceType.ldap);
        keySource.getConfig().setType(null);
        break;

      case GLOBALDIRECTORY:
        keySource.setType(KeySourceDto.KeySourceType.globaldirectory);
        keySource.getConfig().setType(null);
        break;

      case KEYSERVER:
        keySource.setType(KeySourceDto.KeySourceType.keyserver);
        keySource.getConfig().setType(null);
        break;

      default:
        break;
    }
  }

  /**
   * Derive and set the auth type based on whether user credentials are provided.
   *
   * <p>If both user and password are present: type = "simple"<br>
   * If neither user nor password are present: type = "none"<br>
   * If data is partial: type = "simple" (so validation fails on missing field)
   */
  private void deriveAuthType(KeySourceDto keySource) {
    if (keySource.getConfig() == null || keySource.getConfig().getAuth() == null) {
      return;
    }

    var auth = keySource.getConfig().getAuth();

    // A whitespace-only user or password counts as absent.
    boolean hasUser = auth.getUser() != null && !auth.getUser().trim().isEmpty();
    boolean hasPassword = auth.getPassword() != null && !auth.getPassword().trim().isEmpty();

    if (hasUser && hasPassword) {
      // Both credentials present -> simple auth
      auth.setType(KeySourceConfigAuthDto.AuthType.simple);
      logger.debug("Derived auth type: simple (both user and password provided)");
    } else if (!hasUser && !hasPassword) {
      // No credentials present -> no auth
      auth.setType(KeySourceConfigAuthDto.AuthType.none);
      // The credentials and cipher are cleared so that an entry of type none carries no leftover
      // values into validation, encryption or storage.
      auth.setUser(null);
      auth.setPassword(null);
      auth.setPasswordCipher(null);
      logger.debug("Derived auth type: none (no credentials provided), cleared user and password");
    } else {
      // Partial data - set to simple so validation catches the error
      auth.setType(KeySourceConfigAuthDto.AuthType.simple);
      logger.debug(
          "Partial auth data detected (user={}, password={}), "
              + "setting type=simple for validation to reject",
          hasUser,
          hasPassword);
    }
  }

  private void normalizeFormatFields(KeySourceDto keySource) {
    // A null key source or config is left untouched.
    if (keySource == null || keySource.getConfig() == null) {
      return;
    }

    KeySourceConfigDto config = keySource.getConfig();
    // Blank values become null so that the validators and defaults see "missing" in one form only.
    config.setUrl(trimToNull(config.getUrl()));
    config.setLdapHost(HostFormatValidator.normalize(config.getLdapHost()));
    config.setBaseDN(trimToNull(config.getBaseDN()));
    config.setFilter(trimToNull(config.getFilter()));
    config.setEmailAttribute(trimToNull(config.getEmailAttribute()));
  }

  private String trimToNull(String value) {
    if (value == null) {
      return null;
    }

    String trimmed = value.trim();
    // For example, "  " gives null and " x " gives "x".
    return trimmed.isEmpty() ? null : trimmed;
  }

  /**
   * Delete a key source and mark its associated file for deletion.
   *
   * @param uuid UUID of the key source to delete
   * @throws KeySourceNotFoundException if key source not found
   */
  public void deleteKeySource(String uuid) {
    UptrustDto uptrust =
        uptrustRepository
            .findTopByOrderByUuidAsc()
            .orElseThrow(
                () ->
                    new ConfigurationNotFoundException(
                        "Cannot delete key source - Uptrust configuration not found"));

    List<KeySourceDto> keySources = uptrust.getKeyManagement().getKeysources();

    Optional<KeySourceDto> keySourceToDelete =
        keySources.stream().filter(ks -> ks.getUuid().equals(uuid)).findFirst();

    // A missing UUID throws before any file is marked for deletion.
    if (keySourceToDelete.isEmpty()) {
      throw new KeySourceNotFoundException(uuid);
    }

    // Delete associated files
    deleteAssociatedFile(keySourceToDelete.get());

    keySources.remove(keySourceToDelete.get());

    uptrustRepository.save(uptrust);
    logger.info("Deleted key source with UUID: {}", uuid);
  }

  /**
   * Resolve the effective unencrypted password for connection testing, preserving cipher metadata
   * from the existing key source when the password has not been changed.
   *
   * <p>Rules:
   * <ul>
   *   <li>New password provided &rarr; use as-is (plain-text from UI)</li>
   *   <li>No new password + existing password &rarr; use existing password + existing cipher</li>
   *   <li>No password at all &rarr; empty</li>
   * </ul>
   */
  private KeySourceConnectionValidator.PasswordWithCipher resolveEffectivePassword(
      String newPassword, String existingPassword, String existingCipher) {
    // A non-blank new password that equals the stored value, while a cipher is stored, is taken as
    // the stored encrypted value sent back unchanged. It is kept with its cipher so that it is not
    // encrypted a second time. A whitespace-only password counts as no new password.
    if (newPassword != null && !newPassword.trim().isEmpty()) {
      // User provided a (possibly new) password — check if it equals the stored (encrypted)
      // password; if so, the UI echoed back the encrypted blob and the cipher must be kept.
      if (existingPassword != null
          && newPassword.equals(existingPassword)
          && existingCipher != null) {
        return new KeySourceConnectionValidator.PasswordWithCipher(existingPassword, existingCipher);
      }
      return new KeySourceConnectionValidator.PasswordWithCipher(newPassword, null);
    }
    // Fall back to existing encrypted password
    if (existingPassword != null) {
      return new KeySourceConnectionValidator.PasswordWithCipher(existingPassword, existingCipher);
    }
    return KeySourceConnectionValidator.PasswordWithCipher.EMPTY;
  }

  /** Resolve the effective auth password, preserving cipher metadata. */
  private KeySourceConnectionValidator.PasswordWithCipher resolveEffectiveAuthPassword(
      KeySourceConfigDto config, KeySourceConfigDto existingConfig) {
    // Only a non-null auth password is resolved. When deriveAuthType has set the type to none it
    // has already nulled the password, so such entries resolve to EMPTY even if the existing entry
    // had a stored auth password.
    if (config.getAuth() != null && config.getAuth().getPassword() != null) {
      KeySourceConfigAuthDto existingAuth =
          (existingConfig != null) ? existingConfig.getAuth() : null;
      return resolveEffectivePassword(
          config.getAuth().getPassword(),
          (existingAuth != null) ? existingAuth.getPassword() : null,
          (existingAuth != null) ? existingAuth.getPasswordCipher() : null);
    }
    return KeySourceConnectionValidator.PasswordWithCipher.EMPTY;
  }

  /**
   * Handle file uploads and cleanup of old files.
   *
   * @param keySource the key source being saved
   * @param existingKeySource the existing key source (null for add operations)
   * @return true if a new file was uploaded, false otherwise
   */
  private boolean handleFileUpload(KeySourceDto keySource, KeySourceDto existingKeySource) {
    boolean newFileUploaded = false;

    // An empty upload counts as no upload. An old file replaced by an upload is marked for deletion
    // by the caller once the update has been saved.
    if (keySource.getConfig() != null
        && keySource.getConfig().getFileUpload() != null
        && !keySource.getConfig().getFileUpload().isEmpty()) {
      // New file uploaded
      try {
        // Store new file and update the file path
        String storedFilePath =
            fileStorageService.storeUploadedFile(keySource.getConfig().getFileUpload());
        keySource.getConfig().setFile(storedFilePath);
        newFileUploaded = true;
      } catch (Exception e) {
        logger.error("Failed to handle file upload", e);
        // Every failure here, including one from storage, surfaces as FileOperationException with
        // the cause attached.
        throw new FileOperationException("File upload failed: " + e.getMessage(), e);
      }
    } else if (existingKeySource != null
        && existingKeySource.getConfig() != null
        && existingKeySource.getConfig().getFile() != null
        && (keySource.getConfig() == null
            || keySource.getConfig().getFile() == null
            || keySource.getConfig().getFile().isEmpty())) {
      // File cleared by user - delete old file
      deleteAssociatedFile(existingKeySource);
      if (keySource.getConfig() != null) {
        // The path is set to null so that an empty string is not persisted as the file path.
        keySource.getConfig().setFile(null);
      }
    }

    return newFileUploaded;
  }

  /**
   * Preserve environment settings from existing key source during update.
   *
   * @param keySource the key source being updated
   * @param existingKeySource the existing key source to copy settings from
   */
  private void preserveEnvironmentSettings(
      KeySourceDto keySource, KeySourceDto existingKeySource) {
    if (existingKeySource.getConfig() != null && existingKeySource.getConfig().getEnv() != null) {
      List<KeySourceConfigEnvDto> existingEnv =
          new ArrayList<>(existingKeySource.getConfig().getEnv());
      keySource.getConfig().setEnv(existingEnv);
    }
  }

  /**
   * Move a key source up in the list (decrease priority number).
   *
   * @param uuid UUID of the key source to move
   * @return the moved key source
   * @throws KeySourceNotFoundException if key source not found
   * @throws IllegalStateException if key source is already at the top
   */
  public KeySourceDto moveKeySourceUp(String uuid) {
    return swapKeySourcePriority(uuid, -1);
  }

  /**
   * Move a key source down in the list (increase priority number).
   *
   * @param uuid UUID of the key source to move
   * @return the moved key source
   * @throws KeySourceNotFoundException if key source not found
   * @throws IllegalStateException if key source is already at the bottom
   */
  public KeySourceDto moveKeySourceDown(String uuid) {
    return swapKeySourcePriority(uuid, 1);
  }

  /**
   * Swap the priority of a key source with its neighbor.
   *
   * @param uuid UUID of the key source to move
   * @param direction -1 for up, +1 for down
   * @return the moved key source
   */
  private KeySourceDto swapKeySourcePriority(String uuid, int direction) {
    UptrustDto uptrust =
        uptrustRepository
            .findTopByOrderByUuidAsc()
            .orElseThrow(
                () ->
                    new ConfigurationNotFoundException(
                        "Cannot move key source - Uptrust configuration not found"));

    List<KeySourceDto> keySources = uptrust.getKeyManagement().getKeysources();

    // Find the key source to move
    int currentIndex = -1;
    for (int i = 0; i < keySources.size(); i++) {
      if (keySources.get(i).getUuid().equals(uuid)) {
        currentIndex = i;
        break;
      }
    }

    if (currentIndex == -1) {
      throw new KeySourceNotFoundException(uuid);
    }

    int swapIndex = currentIndex + direction;
    // For example, moving up from index 0 gives -1, and moving down from the last index gives
    // size(), so both ends are rejected before any change.
    if (swapIndex < 0) {
      throw new IllegalStateException("Key source is already at the top");
    }
    if (swapIndex >= keySources.size()) {
      throw new IllegalStateException("Key source is already at the bottom");
    }

    KeySourceDto currentKeySource = keySources.get(currentIndex);
    KeySourceDto neighborKeySource = keySources.get(swapIndex);

    // Swap priority values (not list positions)
    Integer tempPriority = currentKeySource.getPriority();
    currentKeySource.setPriority(neighborKeySource.getPriority());
    neighborKeySource.setPriority(tempPriority);

    UptrustDto savedUptrust = uptrustRepository.save(uptrust);

    String directionLabel = direction < 0 ? "up" : "down";
    logger.info("Moved key source {} {}", uuid, directionLabel);
    // The moved entry is looked up by UUID in the saved configuration.
    return savedUptrust.getKeyManagement().getKeysources().stream()
        .filter(ks -> ks.getUuid().equals(uuid))
        .findFirst()
        .orElseThrow();
  }

  /**
   * Encrypt plain-text passwords and set both the encrypted value and cipher type on the
   * key source config.
   */
  private void encryptAndSetPasswords(
      KeySourceDto keySource,
      KeySourceConnectionValidator.PasswordWithCipher mainPw,
      KeySourceConnectionValidator.PasswordWithCipher authPw) {
    if (keySource.getConfig() == null) {
      return;
    }
    // When the resolved value is null, the password and cipher fields are left as submitted.
    if (mainPw.value() != null) {
      // An already encrypted value keeps its original cipher. Passing it to encryptPassword would
      // wrap the stored value again.
      if (mainPw.isEncrypted()) {
        // Preserve existing encrypted password and its original cipher metadata.
        keySource.getConfig().setPassword(mainPw.value());
        keySource.getConfig().setPasswordCipher(mainPw.cipher());
      } else {
        keySource.getConfig().setPassword(passwordService.encryptPassword(mainPw.value()));
        keySource.getConfig().setPasswordCipher(passwordService.getCipherType());
      }
    }
    // The auth password is written only when an auth block exists on the submitted config.
    if (authPw.value() != null && keySource.getConfig().getAuth() != null) {
      if (authPw.isEncrypted()) {
        keySource.getConfig().getAuth().setPassword(authPw.value());
        keySource.getConfig().getAuth().setPasswordCipher(authPw.cipher());
      } else {
        keySource.getConfig().getAuth().setPassword(passwordService.encryptPassword(authPw.value()));
        keySource.getConfig().getAuth().setPasswordCipher(passwordService.getCipherType());
      }
    }
  }

  /**
   * This only records a PendingFileDeletion with the path, key source id and time. The file itself
   * is not touched here.
   */
  private void deleteAssociatedFile(KeySourceDto keySource) {
    if (keySource.getConfig() != null && keySource.getConfig().getFile() != null) {
      try {
        pendingFileDeletionRepository.save(
            PendingFileDeletion.builder()
                .filePath(keySource.getConfig().getFile())
                .keySourceId(keySource.getId())
                .createdAt(LocalDateTime.now())
                .build());
        logger.info("Marked file for deletion: {}", keySource.getConfig().getFile());
      } catch (Exception e) {
        logger.warn("Failed to mark file for deletion for key source {}", keySource.getUuid(), e);
      }
    }
  }
}
