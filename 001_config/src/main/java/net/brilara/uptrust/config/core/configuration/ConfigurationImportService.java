/*
 * Loads uptrust.xml, smtpserver.xml and imapserver.xml from the configuration directory and
 * replaces the stored database copies with their contents in one transaction. importConfiguration
 * drives the flow: readUptrust parses the Uptrust DTO and changes it in place (display types,
 * defaults, priorities, password encryption), readSmtpImap builds one SMTP/IMAP DTO from both mail
 * files, and validateSmtpImap can stop the import before any row is deleted. Key-source file
 * references are taken from the old stored row and from the new DTO so the caller can compare
 * them. If passwords were encrypted while parsing, uptrust.xml is rewritten last, after the
 * database writes. Failures are thrown as ConfigurationException built by importFailure.
 */
package net.brilara.uptrust.config.core.configuration;

import com.fasterxml.jackson.core.exc.StreamReadException;
import com.fasterxml.jackson.databind.DatabindException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.brilara.uptrust.config.features.fallbackkey.model.FallbackKeySourceConfigDto;
import net.brilara.uptrust.config.features.fallbackkey.model.FallbackKeySourceDto;
import net.brilara.uptrust.config.features.general.model.KeyManagementDto;
import net.brilara.uptrust.config.features.general.model.UptrustDto;
import net.brilara.uptrust.config.features.keysource.model.KeySourceConfigAuthDto;
import net.brilara.uptrust.config.features.keysource.model.KeySourceConfigDto;
import net.brilara.uptrust.config.features.keysource.model.KeySourceDisplayType;
import net.brilara.uptrust.config.features.keysource.model.KeySourceDto;
import net.brilara.uptrust.config.features.keysource.service.KeySourceService;
import net.brilara.uptrust.config.features.smtpimap.model.SmtpImapConfigDto;
import net.brilara.uptrust.config.features.smtpimap.repository.SmtpImapConfigRepository;
import net.brilara.uptrust.config.features.smtpimap.service.SmtpImapXmlService;
import net.brilara.uptrust.config.features.smtpimap.validation.SmtpImapValidator;
import net.brilara.uptrust.config.infrastructure.password.ConfigPasswordService;
import net.brilara.uptrust.config.infrastructure.persistence.UptrustRepository;
import net.brilara.uptrust.config.infrastructure.storage.FileStorageService;
import net.brilara.uptrust.config.infrastructure.xml.UptrustXmlService;
import net.brilara.uptrust.config.shared.exception.ConfigurationException;
import net.brilara.uptrust.config.shared.service.ConfigPathService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The service holds no mutable fields of its own, and every collaborator arrives through the
 * constructor.
 */
@Service
public class ConfigurationImportService {

	private static final Logger logger = LoggerFactory.getLogger(ConfigurationImportService.class);

	/**
	 * These names are resolved against the configuration path, and fileForErrorCode also uses the
	 * two mail file names as labels in validation messages.
	 */
	private static final String UPTRUST_XML = "uptrust.xml";
	private static final String SMTP_XML = "smtpserver.xml";
	private static final String IMAP_XML = "imapserver.xml";

	private final UptrustRepository uptrustRepository;
	private final SmtpImapConfigRepository smtpImapConfigRepository;
	private final UptrustXmlService uptrustXmlService;
	private final FileStorageService fileStorageService;
	private final KeySourceService keySourceService;
	private final SmtpImapXmlService smtpImapXmlService;
	private final SmtpImapValidator smtpImapValidator;
	private final ConfigPathService configPathService;
	private final ConfigPasswordService passwordService;

	public ConfigurationImportService(UptrustRepository uptrustRepository,
			SmtpImapConfigRepository smtpImapConfigRepository, UptrustXmlService uptrustXmlService,
			FileStorageService fileStorageService, KeySourceService keySourceService,
			SmtpImapXmlService smtpImapXmlService, SmtpImapValidator smtpImapValidator,
			ConfigPathService configPathService, ConfigPasswordService passwordService) {
		this.uptrustRepository = uptrustRepository;
		this.smtpImapConfigRepository = smtpImapConfigRepository;
		this.uptrustXmlService = uptrustXmlService;
		this.fileStorageService = fileStorageService;
		this.keySourceService = keySourceService;
		this.smtpImapXmlService = smtpImapXmlService;
		this.smtpImapValidator = smtpImapValidator;
		this.configPathService = configPathService;
		this.passwordService = passwordService;
	}

	/**
	 * ConfigurationException is thrown from methods with no throws clause, so it is unchecked, and
	 * Spring's default rollback undoes the deletes and saves when it escapes. All reading and
	 * validation happen before the first deleteAll, so a parse or validation failure never touches
	 * the stored rows.
	 */
	@Transactional
	public ConfigurationImportResult importConfiguration(ConfigurationImportMode mode) {
		String configPath = configPathService.getConfigPathString();
		ParsedUptrust parsedUptrust = readUptrust(mode, configPath);
		SmtpImapConfigDto smtpImapConfig = readSmtpImap(configPath);
		validateSmtpImap(smtpImapConfig, parsedUptrust.setupNeeded(), mode, configPath);

		// This must run before deleteAll below. It reads the first stored row by ascending uuid,
		// or gives an empty set when the table is empty.
		Set<String> previousKeySourceFileReferences = uptrustRepository.findTopByOrderByUuidAsc()
				.map(this::extractKeysourceFiles)
				.orElseGet(Set::of);
		// This is an empty set when uptrust.xml was absent at startup.
		Set<String> importedKeySourceFileReferences = parsedUptrust.dto()
				.map(this::extractKeysourceFiles)
				.orElseGet(Set::of);

		uptrustRepository.deleteAll();
		// On a fresh installation with no uptrust.xml, the table is left empty after the delete.
		parsedUptrust.dto().ifPresent(dto -> {
			logger.info("Saving Uptrust configuration to database: {}", dto);
			uptrustRepository.save(dto);
		});

		smtpImapConfigRepository.deleteAll();
		// The SMTP/IMAP row is always replaced, even when validation only warned, so incomplete
		// values can be stored.
		smtpImapConfigRepository.save(smtpImapConfig);

		// A positive count only comes from a successfully parsed DTO, so orElseThrow cannot throw
		// here. The write runs after the database writes, so a failure rolls those back as well.
		if (parsedUptrust.encryptedPasswordCount() > 0) {
			writeEncryptedUptrustXml(parsedUptrust.dto().orElseThrow(), configPath,
					parsedUptrust.encryptedPasswordCount());
		}

		logger.info("Configuration database initialized from XML files");
		// Set.copyOf gives unmodifiable sets and does not keep the insertion order of the
		// LinkedHashSet from extractKeysourceFiles.
		return new ConfigurationImportResult(Set.copyOf(previousKeySourceFileReferences),
				Set.copyOf(importedKeySourceFileReferences));
	}

	/**
	 * Enrichment, priority numbering and encryption all change the same DTO that is later saved
	 * and may be written back. They run in that order.
	 */
	private ParsedUptrust readUptrust(ConfigurationImportMode mode, String configPath) {
		try {
			byte[] xmlBytes = fileStorageService.readConfigFile(UPTRUST_XML, configPath);
			UptrustDto uptrustDto = uptrustXmlService.getUptrustDtoFromBytes(xmlBytes);
			enrichKeySourcesFromXml(uptrustDto);
			initializeKeysourcePriorities(uptrustDto);
			int encryptedCount = encryptPlaintextPasswords(uptrustDto);
			return new ParsedUptrust(Optional.of(uptrustDto), false, encryptedCount);
		} catch (NoSuchFileException e) {
			if (mode == ConfigurationImportMode.STARTUP) {
				logger.info("{} not found in {} — fresh installation, Setup Wizard will create initial configuration",
						UPTRUST_XML, configPath);
				return new ParsedUptrust(Optional.empty(), true, 0);
			}
			logger.error("Required configuration file not found in {}: {}", configPath, UPTRUST_XML);
			throw importFailure("Required configuration file not found: " + UPTRUST_XML, e);
		} catch (StreamReadException e) {
			logger.error("XML syntax error in {}: {} (line: {}, column: {})", UPTRUST_XML, e.getOriginalMessage(),
					e.getLocation().getLineNr(), e.getLocation().getColumnNr());
			throw importFailure("Failed to parse " + UPTRUST_XML, e);
		} catch (DatabindException e) {
			logger.error("XML mapping error in {}: {}", UPTRUST_XML, e.getOriginalMessage());
			throw importFailure("Failed to parse " + UPTRUST_XML, e);
		} catch (IOException e) {
			logger.error("Cannot read {} from {}: {}", UPTRUST_XML, configPath, e.getMessage());
			throw importFailure("Failed to read " + UPTRUST_XML, e);
		}
	}

	/**
	 * Both mail files are required in every mode, so a missing one always fails. The SMTP file
	 * gives two entries keyed by server type and the IMAP file gives one. The raw UTF-8 text of
	 * each file is stored next to the extracted host, port and TLS values.
	 */
	private SmtpImapConfigDto readSmtpImap(String configPath) {
		try {
			byte[] smtpXmlBytes = fileStorageService.readConfigFile(SMTP_XML, configPath);
			byte[] imapXmlBytes = fileStorageService.readConfigFile(IMAP_XML, configPath);
			String smtpXmlContent = new String(smtpXmlBytes, StandardCharsets.UTF_8);
			String imapXmlContent = new String(imapXmlBytes, StandardCharsets.UTF_8);

			Map<SmtpImapXmlService.ServerType, SmtpImapXmlService.ProxyForConfig> smtpConfigs = smtpImapXmlService
					.extractProxyForValuesFromSmtp(smtpXmlContent);
			// If the map has no entry for a server type, the lookup gives null, and valueOrEmpty
			// turns that into empty strings. For example, a null MTA_SUBMISSION entry sets
			// smtpMtaHost, smtpMtaPort and smtpMtaTls to "".
			SmtpImapXmlService.ProxyForConfig smtpMtaConfig = smtpConfigs
					.get(SmtpImapXmlService.ServerType.MTA_SUBMISSION);
			SmtpImapXmlService.ProxyForConfig smtpRegularConfig = smtpConfigs
					.get(SmtpImapXmlService.ServerType.REGULAR);
			SmtpImapXmlService.ProxyForConfig imapConfig = smtpImapXmlService
					.extractProxyForValuesFromImap(imapXmlContent);

			return SmtpImapConfigDto.builder()
					.smtpMtaHost(valueOrEmpty(smtpMtaConfig, SmtpImapXmlService.ProxyForConfig::getHost))
					.smtpMtaPort(valueOrEmpty(smtpMtaConfig, SmtpImapXmlService.ProxyForConfig::getPort))
					.smtpMtaTls(valueOrEmpty(smtpMtaConfig, SmtpImapXmlService.ProxyForConfig::getTls))
					.smtpHost(valueOrEmpty(smtpRegularConfig, SmtpImapXmlService.ProxyForConfig::getHost))
					.smtpPort(valueOrEmpty(smtpRegularConfig, SmtpImapXmlService.ProxyForConfig::getPort))
					.smtpTls(valueOrEmpty(smtpRegularConfig, SmtpImapXmlService.ProxyForConfig::getTls))
					.imapHost(valueOrEmpty(imapConfig, SmtpImapXmlService.ProxyForConfig::getHost))
					.imapPort(valueOrEmpty(imapConfig, SmtpImapXmlService.ProxyForConfig::getPort))
					.imapTls(valueOrEmpty(imapConfig, SmtpImapXmlService.ProxyForConfig::getTls))
					.smtpXmlContent(smtpXmlContent)
					.imapXmlContent(imapXmlContent)
					.build();
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from the extraction calls is reported as malformed mail
			// XML.
			logger.error("Invalid SMTP/IMAP XML format in {}: {}", configPath, e.getMessage());
			throw importFailure("Failed to parse SMTP/IMAP XML configuration", e);
		} catch (NoSuchFileException e) {
			logger.error("Required configuration file not found in {}: {}", configPath, e.getFile());
			throw importFailure("Required configuration file not found: " + e.getFile(), e);
		} catch (IOException e) {
			logger.error("Cannot read SMTP/IMAP configuration from {}: {}", configPath, e.getMessage());
			throw importFailure("Failed to read SMTP/IMAP configuration", e);
		}
	}

	/**
	 * Errors only produce a warning on a STARTUP where uptrust.xml was missing. In every other
	 * case an invalid mail configuration stops the import before anything is deleted.
	 */
	private void validateSmtpImap(SmtpImapConfigDto smtpImapConfig, boolean setupNeeded, ConfigurationImportMode mode,
			String configPath) {
		List<String> errors = smtpImapValidator.validate(smtpImapConfig);
		if (errors.isEmpty()) {
			return;
		}
		String errorsByFile = describeValidationErrorsByFile(errors);
		if (mode == ConfigurationImportMode.STARTUP && setupNeeded) {
			logger.warn("Incomplete SMTP/IMAP configuration in {}: {} — Setup Wizard will collect these values",
					configPath, errorsByFile);
			return;
		}
		logger.error("Invalid SMTP/IMAP XML configuration in {}: {}", configPath, errorsByFile);
		// There is no underlying exception here, so importFailure gets a null cause and uses the
		// single-argument constructor.
		throw importFailure("Invalid SMTP/IMAP XML configuration: " + errorsByFile, null);
	}

	/**
	 * This serializes the same DTO that was just saved, so the rewritten file carries the
	 * encrypted password values set on it during parsing.
	 */
	private void writeEncryptedUptrustXml(UptrustDto uptrustDto, String configPath, int encryptedCount) {
		try {
			byte[] encryptedXmlBytes = uptrustXmlService.getBytesFromUptrustDto(uptrustDto);
			fileStorageService.saveConfigFile(encryptedXmlBytes, UPTRUST_XML, configPath);
			logger.info("Wrote back {} with {} newly encrypted password(s)", UPTRUST_XML, encryptedCount);
		} catch (IOException e) {
			logger.error("Failed to write password migration to {}", UPTRUST_XML, e);
			throw importFailure("Failed to write " + UPTRUST_XML, e);
		}
	}

	/**
	 * A display type is derived only when none is set. If the derivation throws
	 * IllegalStateException, it is logged and the source keeps a null display type, but
	 * applyXmlLoadDefaults still runs for every source.
	 */
	private void enrichKeySourcesFromXml(UptrustDto uptrustDto) {
		if (uptrustDto.getKeyManagement() == null || uptrustDto.getKeyManagement().getKeysources() == null) {
			return;
		}
		for (KeySourceDto keySource : uptrustDto.getKeyManagement().getKeysources()) {
			if (keySource.getDisplayType() == null) {
				try {
					KeySourceDisplayType displayType = keySourceService.deriveDisplayTypeFromXml(keySource);
					keySource.setDisplayType(displayType);
					logger.debug("Derived displayType '{}' for key source '{}'", displayType, keySource.getId());
				} catch (IllegalStateException e) {
					logger.warn("Cannot derive displayType for key source '{}': {}", keySource.getId(),
							e.getMessage());
				}
			}
			keySourceService.applyXmlLoadDefaults(keySource);
		}
		logger.info("Enriched key sources from XML: derived displayTypes, parsed LDAP URLs, applied defaults");
	}

	/**
	 * Priority follows list position starting at 0 and overwrites any parsed value. Three key
	 * sources get 0, 1 and 2, and the log reports 3 because priority ends one past the last index.
	 */
	private void initializeKeysourcePriorities(UptrustDto uptrustDto) {
		if (uptrustDto.getKeyManagement() == null || uptrustDto.getKeyManagement().getKeysources() == null) {
			return;
		}
		int priority = 0;
		for (KeySourceDto keySource : uptrustDto.getKeyManagement().getKeysources()) {
			keySource.setPriority(priority++);
		}
		logger.info("Initialized priorities for {} key sources", priority);
	}

	/**
	 * This changes the DTO in place and returns how many password fields it replaced. A key source
	 * can add up to two (its config and its auth block), and a fallback source can add one. For
	 * example, two key sources with plaintext config passwords, one of them also with a plaintext
	 * auth password, plus one plaintext fallback, give 4. It returns 0 without changing anything
	 * when encryption is disabled or key management is absent.
	 */
	private int encryptPlaintextPasswords(UptrustDto uptrustDto) {
		if (!passwordService.isEncryptionEnabled()) {
			return 0;
		}

		KeyManagementDto keyManagement = uptrustDto.getKeyManagement();
		if (keyManagement == null) {
			return 0;
		}

		int count = 0;
		// The cipher type is read once and stamped on every field replaced in this pass.
		String cipherType = passwordService.getCipherType();

		if (keyManagement.getKeysources() != null) {
			for (KeySourceDto keySource : keyManagement.getKeysources()) {
				KeySourceConfigDto config = keySource.getConfig();
				// Auth is reached through config, so a key source without config has neither
				// password to check.
				if (config == null) {
					continue;
				}
				if (isPlaintext(config.getPassword(), config.getPasswordCipher())) {
					config.setPassword(passwordService.encryptPassword(config.getPassword()));
					config.setPasswordCipher(cipherType);
					count++;
				}
				KeySourceConfigAuthDto auth = config.getAuth();
				if (auth != null && isPlaintext(auth.getPassword(), auth.getPasswordCipher())) {
					auth.setPassword(passwordService.encryptPassword(auth.getPassword()));
					auth.setPasswordCipher(cipherType);
					count++;
				}
			}
		}

		if (keyManagement.getFallbackkeys() != null && keyManagement.getFallbackkeys().getKeysources() != null) {
			for (FallbackKeySourceDto fallback : keyManagement.getFallbackkeys().getKeysources()) {
				FallbackKeySourceConfigDto config = fallback.getConfig();
				if (config != null && isPlaintext(config.getPassword(), config.getPasswordCipher())) {
					config.setPassword(passwordService.encryptPassword(config.getPassword()));
					config.setPasswordCipher(cipherType);
					count++;
				}
			}
		}

		if (count > 0) {
			logger.info("Encrypted {} plaintext password(s) loaded from XML", count);
		}
		return count;
	}

	/**
	 * This collects non-blank file values from key-source and fallback configs. The LinkedHashSet
	 * collapses duplicates, so two sources naming the same file give one entry.
	 */
	private Set<String> extractKeysourceFiles(UptrustDto uptrustDto) {
		KeyManagementDto keyManagement = uptrustDto.getKeyManagement();
		if (keyManagement == null) {
			return Set.of();
		}

		Set<String> fileReferences = new LinkedHashSet<>();
		if (keyManagement.getKeysources() != null) {
			keyManagement.getKeysources().stream()
					.map(KeySourceDto::getConfig)
					.filter(Objects::nonNull)
					.map(KeySourceConfigDto::getFile)
					.filter(this::hasText)
					.forEach(fileReferences::add);
		}
		if (keyManagement.getFallbackkeys() != null && keyManagement.getFallbackkeys().getKeysources() != null) {
			keyManagement.getFallbackkeys().getKeysources().stream()
					.map(FallbackKeySourceDto::getConfig)
					.filter(Objects::nonNull)
					.map(FallbackKeySourceConfigDto::getFile)
					.filter(this::hasText)
					.forEach(fileReferences::add);
		}
		return fileReferences;
	}

	/**
	 * A password counts as plaintext only if it is non-empty and has no cipher recorded. ("x",
	 * null) is plaintext, while ("x", any cipher) and ("", null) are not, so empty passwords are
	 * never replaced.
	 */
	private static boolean isPlaintext(String password, String cipher) {
		return password != null && !password.isEmpty() && cipher == null;
	}

	/**
	 * Whitespace-only values are rejected along with null, so a file value of "  " is never
	 * collected.
	 */
	private boolean hasText(String value) {
		return value != null && !value.trim().isEmpty();
	}

	/**
	 * Only a null config becomes ""; a null returned by the getter passes through unchanged.
	 */
	private static String valueOrEmpty(SmtpImapXmlService.ProxyForConfig config,
			Function<SmtpImapXmlService.ProxyForConfig, String> getter) {
		return config == null ? "" : getter.apply(config);
	}

	/**
	 * Codes are grouped by file in the order each file first appears. For example, IMAP_A, SMTP_B,
	 * IMAP_C gives "imapserver.xml [IMAP_A, IMAP_C], smtpserver.xml [SMTP_B]".
	 */
	private static String describeValidationErrorsByFile(List<String> errors) {
		Map<String, List<String>> byFile = new LinkedHashMap<>();
		for (String code : errors) {
			byFile.computeIfAbsent(fileForErrorCode(code), ignored -> new ArrayList<>()).add(code);
		}
		return byFile.entrySet().stream()
				.map(entry -> entry.getKey() + " " + entry.getValue())
				.collect(Collectors.joining(", "));
	}

	private static String fileForErrorCode(String code) {
		if (code.startsWith("IMAP_")) {
			return IMAP_XML;
		}
		// SMTP_IMAP_CONFIG_NULL also starts with SMTP_, so it is excluded here. It falls through
		// to the combined label, as does any code matching neither prefix.
		if (code.startsWith("SMTP_") && !"SMTP_IMAP_CONFIG_NULL".equals(code)) {
			return SMTP_XML;
		}
		return SMTP_XML + "/" + IMAP_XML;
	}

	/**
	 * A null cause selects the message-only constructor, so callers without an exception can share
	 * this helper.
	 */
	private static ConfigurationException importFailure(String message, Throwable cause) {
		return cause == null ? new ConfigurationException(message) : new ConfigurationException(message, cause);
	}

	/**
	 * setupNeeded is true only for a missing uptrust.xml in STARTUP mode, and in that case dto is
	 * empty and the count is 0.
	 */
	private record ParsedUptrust(Optional<UptrustDto> dto, boolean setupNeeded, int encryptedPasswordCount) {
	}
}
