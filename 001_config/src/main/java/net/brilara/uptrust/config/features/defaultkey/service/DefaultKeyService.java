/*
 * Manages the fallback-key and domain-key part of the single stored configuration. It builds a
 * read view, replaces the PGP or S/MIME fallback key file, and exports a fallback key with its
 * password as a zip. An update checks the request, stores the upload and test-loads it with the
 * supplied password and fallback email. It then writes the new file path and encrypted password
 * into the configuration, saves it, and queues the replaced file for later deletion. Any runtime
 * failure after the upload is stored deletes that upload again. Stored paths are resolved against
 * the configured working directory whenever a file is checked or read.
 */
package net.brilara.uptrust.config.features.defaultkey.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.brilara.cryptography.enums.EConfidentiality;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.uptrust.config.features.defaultkey.model.DefaultKeysDto;
import net.brilara.uptrust.config.features.defaultkey.model.FallbackKeyExport;
import net.brilara.uptrust.config.features.defaultkey.model.FallbackKeyRowDto;
import net.brilara.uptrust.config.features.defaultkey.model.FallbackKeyUpdateRequest;
import net.brilara.uptrust.config.features.domainkey.model.DomainKeyDto;
import net.brilara.uptrust.config.features.fallbackkey.model.FallbackKeySourceConfigDto;
import net.brilara.uptrust.config.features.fallbackkey.model.FallbackKeySourceDto;
import net.brilara.uptrust.config.features.fallbackkey.model.FallbackKeysDto;
import net.brilara.uptrust.config.features.general.model.UptrustDto;
import net.brilara.uptrust.config.features.keysource.model.KeySourceDto.KeySourceCryptography;
import net.brilara.uptrust.config.features.keysource.model.PendingFileDeletion;
import net.brilara.uptrust.config.infrastructure.password.ConfigPasswordService;
import net.brilara.uptrust.config.infrastructure.persistence.PendingFileDeletionRepository;
import net.brilara.uptrust.config.infrastructure.persistence.UptrustRepository;
import net.brilara.uptrust.config.infrastructure.storage.FileStorageService;
import net.brilara.uptrust.config.shared.exception.ConfigurationException;
import net.brilara.uptrust.config.shared.exception.ConfigurationNotFoundException;
import net.brilara.uptrust.config.shared.exception.ValidationException;
import net.brilara.uptrust.config.shared.service.ConfigPathService;
import net.brilara.uptrust.service.key.fallback.PgpFallbackKeySourceCreator;
import net.brilara.uptrust.service.key.fallback.SmimeFallbackKeySourceCreator;
import net.brilara.uptrust.service.key.source.factory.IKeySourceFactory.SourceData;
import net.brilara.uptrust.service.password.IPasswordService;

import org.apache.commons.configuration2.BaseHierarchicalConfiguration;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Service
@RequiredArgsConstructor
public class DefaultKeyService {

	/**
	 * Decides which rows the read view shows and in what order: PGP first, then S/MIME, each shown
	 * whether configured or not.
	 */
	private static final List<KeySourceCryptography> FIXED_FALLBACK_TYPES = List.of(KeySourceCryptography.PGP,
			KeySourceCryptography.SMIME);

	private final UptrustRepository uptrustRepository;
	private final FileStorageService fileStorageService;
	private final ConfigPasswordService passwordService;
	private final ConfigPathService configPathService;
	private final PendingFileDeletionRepository pendingFileDeletionRepository;

	public DefaultKeysDto getDefaultKeys() {
		final UptrustDto uptrust = this.getUptrust("Cannot retrieve default keys - Uptrust configuration not found");
		// A missing key-management or fallback section is passed on as null, and the code below
		// reads it as defaults rather than failing.
		final FallbackKeysDto fallbackKeys = (uptrust.getKeyManagement() != null) ? uptrust.getKeyManagement().getFallbackkeys() : null;
		final List<DomainKeyDto> domainKeys = (uptrust.getKeyManagement() != null && uptrust.getKeyManagement().getDomainkeys() != null)
				? uptrust.getKeyManagement().getDomainkeys().stream().sorted(Comparator.comparing(DomainKeyDto::getEmail)).toList()
				: List.of();

		// With no fallback section, the view reports fallback as enabled with the same default
		// address that ensureFallbackKeys writes on the first update.
		return DefaultKeysDto.builder()
				.fallbackEnabled(fallbackKeys == null || fallbackKeys.isEnabled())
				.fallbackEmail(fallbackKeys != null ? fallbackKeys.getEmail() : "__fallback@uptrust.email")
				.fallbackKeys(this.buildFallbackRows(fallbackKeys))
				.domainKeys(domainKeys)
				.build();
	}

	/**
	 * Spring rolls the transaction back on a RuntimeException, so the configuration save and the
	 * pending-deletion record are either both kept or both dropped.
	 */
	@Transactional
	public FallbackKeyRowDto updateFallbackKey(final KeySourceCryptography cryptography, final FallbackKeyUpdateRequest request) {
		// Runs before anything is stored, so a request missing its file or password leaves nothing
		// on disk.
		this.validateUpdateRequest(request);
		final UptrustDto uptrust = this.getUptrust("Cannot update fallback key - Uptrust configuration not found");
		// This changes the loaded configuration (enabled flag, default email, empty list), but
		// those changes only persist through the save below.
		final FallbackKeysDto fallbackKeys = this.ensureFallbackKeys(uptrust);
		String storedFilePath = null;

		try {
			// The path is kept outside the try body so the catch block can remove this exact file
			// if a later step throws.
			storedFilePath = this.fileStorageService.storeUploadedFile(request.getFileUpload());
			// Loads the key with the plain request password; an unreadable or unsuitable file
			// raises ValidationException, a RuntimeException, and so reaches the cleanup below.
			this.validateFallbackFile(cryptography, storedFilePath, request.getPassword(), fallbackKeys.getEmail());

			final FallbackKeySourceDto fallback = this.findFallbackSource(fallbackKeys, cryptography)
					.orElseGet(() -> this.addFallbackSource(fallbackKeys, cryptography));
			// Must be read before setConfig replaces the config object; afterwards the old path is
			// no longer reachable.
			final String previousFilePath = fallback.getConfig() != null ? fallback.getConfig().getFile() : null;
			fallback.setCryptography(cryptography);
			// The whole config is replaced, not merged; the cipher type is stored next to the
			// encrypted password because decodePassword needs it to pick the algorithm.
			fallback.setConfig(FallbackKeySourceConfigDto.builder()
					.file(storedFilePath)
					.password(this.passwordService.encryptPassword(request.getPassword()))
					.passwordCipher(this.passwordService.getCipherType())
					.build());

			this.uptrustRepository.save(uptrust);
			// Runs only after the save succeeds, so the old file is recorded for deletion here
			// instead of being removed while the saved configuration might still change.
			this.enqueueReplacedFile(previousFilePath, storedFilePath, fallback.getUuid());
			log.info("Updated {} fallback key file", cryptography);
			return this.buildFallbackRow(fallback);
		} catch (final RuntimeException e) {
			this.deleteUploadedFileIfPresent(storedFilePath);
			throw e;
		}
	}

	private void enqueueReplacedFile(final String previousFilePath, final String storedFilePath, final String fallbackKeySourceId) {
		// No record is written on a first upload (previous path null or blank) or when the stored
		// path equals the old one.
		if (this.hasText(previousFilePath) && !Objects.equals(previousFilePath, storedFilePath)) {
			this.pendingFileDeletionRepository.save(PendingFileDeletion.builder()
					.filePath(previousFilePath)
					.keySourceId(fallbackKeySourceId)
					.createdAt(LocalDateTime.now())
					.build());
			log.info("Queued replaced fallback key file for deletion: {}", previousFilePath);
		}
	}

	/**
	 * Checks run from coarse to fine: a missing source, then a missing file entry, then a missing
	 * password, then a file absent on disk, each with its own exception.
	 */
	public FallbackKeyExport exportFallbackKey(final KeySourceCryptography cryptography) throws IOException {
		final UptrustDto uptrust = this.getUptrust("Cannot export fallback key - Uptrust configuration not found");
		final FallbackKeysDto fallbackKeys = uptrust.getKeyManagement() != null ? uptrust.getKeyManagement().getFallbackkeys() : null;
		final FallbackKeySourceDto fallback = this.findFallbackSource(fallbackKeys, cryptography)
				.orElseThrow(() -> new ConfigurationNotFoundException("Fallback key not configured"));
		final FallbackKeySourceConfigDto config = fallback.getConfig();

		if (config == null || !this.hasText(config.getFile())) {
			throw new ConfigurationNotFoundException("Fallback key file not configured");
		}
		if (!this.hasText(config.getPassword())) {
			throw new ConfigurationException("FALLBACK_KEY_PASSWORD_NOT_CONFIGURED");
		}

		final Path keyFile = this.resolveConfiguredFile(config.getFile());
		if (!Files.isRegularFile(keyFile)) {
			throw new ConfigurationNotFoundException("Fallback key file not found");
		}

		// The password is decoded to plain text here because it is written into the archive next
		// to the key.
		final String password = this.decodePassword(config);
		// The stored timestamp suffix is removed for the entry name, and the type's default name
		// is used when no file is set.
		final String keyFilename = this.originalFileName(config.getFile(), this.defaultExportKeyFilename(cryptography));
		final String zipFilename = "fallback-" + cryptography.name().toLowerCase() + ".zip";
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		// Closing the zip through try-with-resources writes the archive's trailing directory;
		// reading the bytes before the block ends would give an incomplete archive.
		try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
			zip.putNextEntry(new ZipEntry(keyFilename));
			Files.copy(keyFile, zip);
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("password.txt"));
			zip.write(password.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}

		return new FallbackKeyExport(bytes.toByteArray(), zipFilename);
	}

	/**
	 * Always works on the configuration with the smallest uuid, so every method here sees the same
	 * record.
	 */
	private UptrustDto getUptrust(final String message) {
		return this.uptrustRepository.findTopByOrderByUuidAsc()
				.orElseThrow(() -> new ConfigurationNotFoundException(message));
	}

	private List<FallbackKeyRowDto> buildFallbackRows(final FallbackKeysDto fallbackKeys) {
		return FIXED_FALLBACK_TYPES.stream()
				.map(cryptography -> this.findFallbackSource(fallbackKeys, cryptography)
						.map(this::buildFallbackRow)
						.orElseGet(() -> this.emptyFallbackRow(cryptography)))
				.toList();
	}

	/**
	 * configured only means a path is recorded; fileExists also checks that the resolved path is a
	 * regular file on disk, so a row can be configured but missing.
	 */
	private FallbackKeyRowDto buildFallbackRow(final FallbackKeySourceDto fallback) {
		final FallbackKeySourceConfigDto config = fallback.getConfig();
		final String file = config != null ? config.getFile() : null;
		return FallbackKeyRowDto.builder()
				.cryptography(fallback.getCryptography())
				.file(file)
				.originalFileName(this.originalFileName(file, this.defaultExportKeyFilename(fallback.getCryptography())))
				.configured(config != null && this.hasText(file))
				.fileExists(this.hasText(file) && Files.isRegularFile(this.resolveConfiguredFile(file)))
				.passwordConfigured(config != null && this.hasText(config.getPassword()))
				.build();
	}

	private FallbackKeyRowDto emptyFallbackRow(final KeySourceCryptography cryptography) {
		return FallbackKeyRowDto.builder()
				.cryptography(cryptography)
				.configured(false)
				.fileExists(false)
				.passwordConfigured(false)
				.build();
	}

	/**
	 * Unlike the read path, an absent key-management section is an error here; the fallback
	 * section, its source list and a blank email are created or filled in.
	 */
	private FallbackKeysDto ensureFallbackKeys(final UptrustDto uptrust) {
		if (uptrust.getKeyManagement() == null) {
			throw new ConfigurationException("CONFIG_NOT_FOUND");
		}
		if (uptrust.getKeyManagement().getFallbackkeys() == null) {
			uptrust.getKeyManagement().setFallbackkeys(FallbackKeysDto.builder().keysources(new ArrayList<>()).build());
		}
		final FallbackKeysDto fallbackKeys = uptrust.getKeyManagement().getFallbackkeys();
		if (fallbackKeys.getKeysources() == null) {
			fallbackKeys.setKeysources(new ArrayList<>());
		}
		if (!this.hasText(fallbackKeys.getEmail())) {
			fallbackKeys.setEmail("__fallback@uptrust.email");
		}
		// Uploading a fallback key always switches fallback on, even if it had been disabled.
		fallbackKeys.setEnabled(true);
		return fallbackKeys;
	}

	/**
	 * Returns the first source whose cryptography matches, so any later duplicates are ignored.
	 */
	private Optional<FallbackKeySourceDto> findFallbackSource(final FallbackKeysDto fallbackKeys, final KeySourceCryptography cryptography) {
		if (fallbackKeys == null || fallbackKeys.getKeysources() == null) {
			return Optional.empty();
		}
		return fallbackKeys.getKeysources().stream().filter(source -> source.getCryptography() == cryptography).findFirst();
	}

	/**
	 * Adds to the list in place; the list exists because ensureFallbackKeys runs first in the
	 * update path.
	 */
	private FallbackKeySourceDto addFallbackSource(final FallbackKeysDto fallbackKeys, final KeySourceCryptography cryptography) {
		final FallbackKeySourceDto fallback = FallbackKeySourceDto.builder().cryptography(cryptography).build();
		fallbackKeys.getKeysources().add(fallback);
		return fallback;
	}

	private void validateUpdateRequest(final FallbackKeyUpdateRequest request) {
		// Both errors are collected before throwing, so a request missing both the file and the
		// password reports both at once.
		final List<String> errors = new ArrayList<>();
		if (request == null || request.getFileUpload() == null || request.getFileUpload().isEmpty()) {
			errors.add("FALLBACK_KEY_FILE_REQUIRED");
		}
		if (request == null || !this.hasText(request.getPassword())) {
			errors.add("FALLBACK_KEY_PASSWORD_REQUIRED");
		}
		if (!errors.isEmpty()) {
			throw new ValidationException("Fallback key", errors);
		}
	}

	private void validateFallbackFile(final KeySourceCryptography cryptography, final String file, final String password,
			final String email) {
		// Builds an in-memory source definition for the creator; the created key source is
		// discarded and only its success or failure counts.
		final BaseHierarchicalConfiguration config = new BaseHierarchicalConfiguration();
		config.addProperty("file", file);
		config.addProperty("password", password);
		final ECryptographyType crypto = cryptography == KeySourceCryptography.PGP ? ECryptographyType.PGP : ECryptographyType.SMIME;
		final String sourceType = (cryptography == KeySourceCryptography.PGP) ? "keystore" : "keystore";
		final SourceData data = new SourceData(cryptography.name().toLowerCase() + "-fallback-upload", sourceType, crypto, EConfidentiality.PRIVATE, false,
				config);

		try {
			if (cryptography == KeySourceCryptography.PGP) {
				new PgpFallbackKeySourceCreator(this.passwordService.createDecoderSupplier()).create(data, email);
			} else {
				new SmimeFallbackKeySourceCreator(this.passwordService.createDecoderSupplier()).create(data, email);
			}
		} catch (GeneralSecurityException | org.apache.commons.configuration2.ex.ConfigurationException | IOException | RuntimeException e) {
			throw new ValidationException("Fallback key", List.of("FALLBACK_KEY_INVALID"));
		}
	}

	private String decodePassword(final FallbackKeySourceConfigDto config) {
		try {
			final IPasswordService.PasswordAlgorithm algorithm = this.passwordService.toAlgorithm(config.getPasswordCipher());
			// The decoded char array is turned into a String for writing into the zip entry.
			return new String(this.passwordService.decodePasswordToChars(config.getPassword(), algorithm));
		} catch (final GeneralSecurityException e) {
			throw new ConfigurationException("FALLBACK_KEY_PASSWORD_DECRYPT_FAILED", e);
		}
	}

	private void deleteUploadedFileIfPresent(final String file) {
		if (!this.hasText(file)) {
			return;
		}
		try {
			this.fileStorageService.deleteUploadedFile(file);
		} catch (final RuntimeException cleanupError) {
			log.warn("Failed to delete rejected fallback key upload {}", file, cleanupError);
		}
	}

	private String originalFileName(final String file, final String fallback) {
		if (!this.hasText(file)) {
			return fallback;
		}
		// For example, "keys/mykey_1234567890123.asc" gives "mykey.asc"; a name without that
		// suffix stays unchanged.
		final String filename = Path.of(file).getFileName().toString();
		// strip the 13-digit timestamp suffix added to stored uploads, keeping the extension
		return filename.replaceFirst("_\\d{13}(\\.[^.]+)?$", "$1");
	}

	private String defaultExportKeyFilename(final KeySourceCryptography cryptography) {
		return cryptography == KeySourceCryptography.PGP ? "fallback.asc" : "fallback.p12";
	}

	private Path resolveConfiguredFile(final String file) {
		final Path path = Path.of(file);
		// A relative path such as "keys/../keys/a.p12" becomes workingDir/keys/a.p12; absolute
		// paths are only normalized.
		return path.isAbsolute() ? path.normalize() : this.configPathService.getWorkingDir().resolve(path).normalize();
	}

	private boolean hasText(final String value) {
		// A value made only of whitespace counts as empty, so " " is treated like a missing path
		// or password.
		return value != null && !value.trim().isEmpty();
	}
}
