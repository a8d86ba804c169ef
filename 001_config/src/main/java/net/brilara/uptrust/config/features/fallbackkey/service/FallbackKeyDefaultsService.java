package net.brilara.uptrust.config.features.fallbackkey.service;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.brilara.uptrust.config.features.fallbackkey.model.FallbackKeySourceConfigDto;
import net.brilara.uptrust.config.features.fallbackkey.model.FallbackKeySourceDto;
import net.brilara.uptrust.config.features.fallbackkey.model.FallbackKeysDto;
import net.brilara.uptrust.config.features.keysource.model.KeySourceDto;
import net.brilara.uptrust.config.infrastructure.password.ConfigPasswordService;
import net.brilara.uptrust.config.shared.service.ConfigPathService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service responsible for creating default fallback key configurations for Uptrust.
 *
 * <p>This service creates the default SMIME and PGP fallback key configurations.
 *
 * <p>Password handling: - When creating: generates a random 20-character password -
 * Password is encrypted using the configured password service - Cipher type is
 * stored for future decryption
 *
 * <p>Default configuration (relative to the working directory): - SMIME fallback:
 * keystores/fallback/fallback.p12 - PGP fallback: keystores/fallback/fallback.asc
 *
 * @see FallbackKeysDto
 * @see ConfigPasswordService
 */
@Service
public class FallbackKeyDefaultsService {

  private static final Logger logger = LoggerFactory.getLogger(FallbackKeyDefaultsService.class);

  /** Length of randomly generated fallback key passwords. */
  private static final int FALLBACK_PASSWORD_LENGTH = 20;

  private final ConfigPasswordService passwordService;
  private final ConfigPathService configPathService;

  /**
   * Constructs a FallbackKeyDefaultsService with the specified services.
   *
   * @param passwordService the service for generating and encrypting passwords
   * @param configPathService the service for resolving configuration file paths
   */
  public FallbackKeyDefaultsService(
      ConfigPasswordService passwordService, ConfigPathService configPathService) {
    this.passwordService = passwordService;
    this.configPathService = configPathService;
  }

  /**
   * Creates default fallback key configurations with randomly generated and encrypted passwords.
   *
   * <p>This method creates: - SMIME fallback key: keystores/fallback/fallback.p12 - PGP fallback
   * key: keystores/fallback/fallback.asc
   *
   * @return FallbackKeysDto containing the default SMIME and PGP fallback key sources
   */
  public FallbackKeysDto createDefaultFallbackKeys() {
    // The key file paths are built once, from the working directory at this call, and stored as
    // plain strings. Changing the working directory later does not update them.
    Path fallbackDir = configPathService.getWorkingDir().resolve("keystores/fallback");
    // Each call to createFallbackKeySource generates its own password, so the SMIME and PGP keys
    // never share one.
    FallbackKeySourceDto smimeKeysource =
        createFallbackKeySource(
            KeySourceDto.KeySourceCryptography.SMIME,
            fallbackDir.resolve("fallback.p12").toString());
    FallbackKeySourceDto pgpKeysource =
        createFallbackKeySource(
            KeySourceDto.KeySourceCryptography.PGP, fallbackDir.resolve("fallback.asc").toString());

    // Only the directory is logged. The plain passwords are not logged.
    logger.info("Created default fallback keys (SMIME + PGP) with encrypted passwords in {}", fallbackDir);

    // List.of returns an immutable list. Copying it into an ArrayList gives a list that can still
    // be changed.
    return FallbackKeysDto.builder().keysources(new ArrayList<>(List.of(smimeKeysource, pgpKeysource))).build();
  }

  /**
   * Creates a single fallback key source with the specified cryptography type and file path.
   *
   * <p>It generates a random password encrypted using the configured password service and
   * creates a new FallbackKeySourceDto with proper configuration.
   *
   * @param cryptography the cryptography type
   * @param filePath the file path for the fallback key source
   * @return FallbackKeySourceDto with encrypted password and specified cryptography and file path
   */
  public FallbackKeySourceDto createFallbackKeySource(
      KeySourceDto.KeySourceCryptography cryptography, String filePath) {
    // The plain password exists only in this method. Only its encrypted form is kept, so it cannot
    // be read back except by decrypting the stored value.
    String plainPassword = passwordService.generateRandomPassword(FALLBACK_PASSWORD_LENGTH);
    String encryptedPassword = passwordService.encryptPassword(plainPassword);
    // The cipher type is stored next to the encrypted password so that decryption can use the
    // matching cipher.
    String cipherType = passwordService.getCipherType();

    FallbackKeySourceConfigDto config =
        FallbackKeySourceConfigDto.builder()
            .file(filePath)
            .password(encryptedPassword)
            .passwordCipher(cipherType)
            .build();

    return FallbackKeySourceDto.builder().cryptography(cryptography).config(config).build();
  }
}
