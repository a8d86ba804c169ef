/*
 * Checks a key source's settings offline and returns every problem found as an entry in a list, so
 * an empty list means the key source passed. validate applies guards in a fixed order (null
 * source, name, display type), stopping at the first failure. It then runs
 * validateFieldCombination, which checks cryptography and confidentiality against the display
 * type. Only if that adds nothing does it dispatch to the check for that type. Those checks share
 * helpers for file-or-URL, LDAP host and port, filter syntax and auth, and all of them append to
 * the one list passed down, with no state kept between calls.
 */
package net.brilara.uptrust.config.features.keysource.validation;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import net.brilara.uptrust.config.features.keysource.model.KeySourceConfigAuthDto;
import net.brilara.uptrust.config.features.keysource.model.KeySourceConfigDto;
import net.brilara.uptrust.config.features.keysource.model.KeySourceDisplayType;
import net.brilara.uptrust.config.features.keysource.model.KeySourceDto;
import net.brilara.uptrust.config.shared.validation.HostFormatValidator;

import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class KeySourceValidator {

	private static final Set<String> KEYSERVER_SCHEMES = Set.of("http", "https");
	/**
	 * An attribute name must start with a letter followed by letters, digits or hyphens, so "mail"
	 * matches but "2mail" and "e_mail" do not.
	 */
	private static final Pattern LDAP_ATTRIBUTE_DESCRIPTOR = Pattern.compile("[A-Za-z][A-Za-z0-9-]*");
	/**
	 * A numeric form needs at least two dot-separated digit groups, so "1.2.3" matches but "42"
	 * alone does not.
	 */
	private static final Pattern LDAP_ATTRIBUTE_OID = Pattern.compile("\\d+(?:\\.\\d+)+");

	/**
	 * Returns a fresh list on each call, and a list with one entry whenever a basic field is
	 * missing. Because of these early returns, every later step can rely on the id, display type,
	 * cryptography and confidentiality being non-null.
	 */
	public List<String> validate(KeySourceDto ks) {
		List<String> errors = new ArrayList<>();

		if (ks == null) {
			errors.add("KEYSOURCE_NULL");
			return errors;
		}

		if (isEmpty(ks.getId())) {
			errors.add("KEYSOURCE_NAME_REQUIRED");
			return errors;
		}

		if (ks.getDisplayType() == null) {
			errors.add("KEYSOURCE_TYPE_REQUIRED");
			return errors;
		}

		// Combination errors end validation here, so a source whose type and cryptography disagree
		// reports only that mismatch and no config errors.
		validateFieldCombination(ks, errors);
		if (!errors.isEmpty()) {
			return errors;
		}

		switch (ks.getDisplayType()) {
		case PKCS7:
			validatePkcs7(ks, errors);
			break;
		case PKCS12:
			validatePkcs12(ks, errors);
			break;
		case BKS:
			validateBks(ks, errors);
			break;
		case GNUPG:
			validateGnupg(ks, errors);
			break;
		case KEYBOX:
			validateKeybox(ks, errors);
			break;
		case LDAPSMIME:
		case LDAPPGP:
			validateLdap(ks, errors);
			break;
		case GLOBALDIRECTORY:
			validateGlobalDirectory(ks, errors);
			break;
		case KEYSERVER:
			validateKeyserver(ks, errors);
			break;
		// Display types not listed get no further checks beyond the field combination.
		default:
			break;
		}

		return errors;
	}

	private void validateFieldCombination(KeySourceDto ks, List<String> errors) {
		KeySourceDisplayType dt = ks.getDisplayType();
		KeySourceDto.KeySourceCryptography crypto = ks.getCryptography();
		KeySourceDto.KeySourceConfidentiality conf = ks.getConfidentiality();

		if (crypto == null) {
			errors.add("KEYSOURCE_CRYPTOGRAPHY_REQUIRED");
			return;
		}

		if (conf == null) {
			errors.add("KEYSOURCE_CONFIDENTIALITY_REQUIRED");
			return;
		}

		// Both checks in a case can fire, so a PKCS7 source set to PGP and PRIVATE gets two
		// entries. PKCS12, BKS and GNUPG accept any confidentiality.
		switch (dt) {
		case PKCS7:
			if (crypto != KeySourceDto.KeySourceCryptography.SMIME) {
				errors.add("KEYSOURCE_CRYPTOGRAPHY_MISMATCH_SMIME");
			}
			if (conf != KeySourceDto.KeySourceConfidentiality.PUBLIC) {
				errors.add("KEYSOURCE: PKCS#7 only supports public keys");
			}
			break;

		case PKCS12:
			if (crypto != KeySourceDto.KeySourceCryptography.SMIME) {
				errors.add("KEYSOURCE_CRYPTOGRAPHY_MISMATCH_SMIME");
			}
			break;

		case BKS:
			if (crypto != KeySourceDto.KeySourceCryptography.SMIME) {
				errors.add("KEYSOURCE_CRYPTOGRAPHY_MISMATCH_SMIME");
			}
			break;

		case GNUPG:
			if (crypto != KeySourceDto.KeySourceCryptography.PGP) {
				errors.add("KEYSOURCE_CRYPTOGRAPHY_MISMATCH_PGP");
			}
			break;

		case KEYBOX:
			if (crypto != KeySourceDto.KeySourceCryptography.PGP) {
				errors.add("KEYSOURCE_CRYPTOGRAPHY_MISMATCH_PGP");
			}
			if (conf != KeySourceDto.KeySourceConfidentiality.PUBLIC) {
				errors.add("KEYSOURCE: Keybox only supports public keys");
			}
			break;

		case LDAPSMIME:
			if (crypto != KeySourceDto.KeySourceCryptography.SMIME) {
				errors.add("KEYSOURCE_CRYPTOGRAPHY_MISMATCH_SMIME");
			}
			if (conf != KeySourceDto.KeySourceConfidentiality.PUBLIC) {
				errors.add("KEYSOURCE: LDAP S/MIME only supports public keys");
			}
			break;

		case LDAPPGP:
		case GLOBALDIRECTORY:
		case KEYSERVER:
			if (crypto != KeySourceDto.KeySourceCryptography.PGP) {
				errors.add("KEYSOURCE_CRYPTOGRAPHY_MISMATCH_PGP");
			}
			if (conf != KeySourceDto.KeySourceConfidentiality.PUBLIC) {
				// The message names the display type through dt.value() because this case serves
				// three types.
				errors.add("KEYSOURCE: " + dt.value() + " only supports public keys");
			}
			break;

		default:
			break;
		}
	}

	private void validatePkcs7(KeySourceDto ks, List<String> errors) {
		if (ks.getConfig() == null) {
			errors.add("KEYSOURCE_CONFIG_REQUIRED");
			return;
		}

		validateFileOrUrl(ks.getConfig(), errors);

		// A PKCS7 source rejects any password that is not blank.
		if (!isEmpty(ks.getConfig().getPassword())) {
			errors.add("KEYSOURCE_PASSWORD_NOT_ALLOWED");
		}
	}

	private void validatePkcs12(KeySourceDto ks, List<String> errors) {
		if (ks.getConfig() == null) {
			errors.add("KEYSOURCE_CONFIG_REQUIRED");
			return;
		}

		if (ks.getConfidentiality() == null) {
			errors.add("KEYSOURCE_CONFIDENTIALITY_REQUIRED");
			return;
		}

		validateFileOrUrl(ks.getConfig(), errors);

		// A password is needed only for PRIVATE keystores, and isEmpty trims it, so a password of
		// only spaces counts as missing.
		if (ks.getConfidentiality() == KeySourceDto.KeySourceConfidentiality.PRIVATE
				&& isEmpty(ks.getConfig().getPassword())) {
			errors.add("KEYSOURCE_PASSWORD_REQUIRED");
		}
	}

	private void validateBks(KeySourceDto ks, List<String> errors) {
		// BKS follows exactly the PKCS12 rules.
		validatePkcs12(ks, errors);
	}

	private void validateGnupg(KeySourceDto ks, List<String> errors) {
		if (ks.getConfig() == null) {
			errors.add("KEYSOURCE_CONFIG_REQUIRED");
			return;
		}

		if (ks.getConfidentiality() == null) {
			errors.add("KEYSOURCE_CONFIDENTIALITY_REQUIRED");
			return;
		}

		validateFileOrUrl(ks.getConfig(), errors);

		if (ks.getConfidentiality() == KeySourceDto.KeySourceConfidentiality.PRIVATE
				&& isEmpty(ks.getConfig().getPassword())) {
			errors.add("KEYSOURCE_PASSWORD_REQUIRED");
		}
	}

	private void validateKeybox(KeySourceDto ks, List<String> errors) {
		if (ks.getConfig() == null) {
			errors.add("KEYSOURCE_CONFIG_REQUIRED");
			return;
		}

		validateFileOrUrl(ks.getConfig(), errors);
	}

	private void validateLdap(KeySourceDto ks, List<String> errors) {
		if (ks.getConfig() == null) {
			errors.add("KEYSOURCE_CONFIG_REQUIRED");
			return;
		}

		KeySourceConfigDto config = ks.getConfig();
		// Host and port errors do not stop the later checks, so a single call reports every LDAP
		// problem together.
		validateHostAndPort(config, errors);

		if (isEmpty(config.getBaseDN())) {
			errors.add("KEYSOURCE_BASE_DN_REQUIRED");
		} else {
			validateBaseDn(config.getBaseDN(), errors);
		}

		if (isEmpty(config.getEmailAttribute())) {
			errors.add("KEYSOURCE_EMAIL_ATTRIBUTE_REQUIRED");
		} else {
			validateEmailAttribute(config.getEmailAttribute(), errors);
		}

		validateFilter(config.getFilter(), errors);
		// Auth is required here; a null auth or a null auth type adds
		// KEYSOURCE_AUTH_TYPE_REQUIRED.
		validateAuth(config.getAuth(), errors);
	}

	private void validateGlobalDirectory(KeySourceDto ks, List<String> errors) {
		if (ks.getConfig() == null) {
			errors.add("KEYSOURCE_CONFIG_REQUIRED");
			return;
		}

		KeySourceConfigDto config = ks.getConfig();
		validateHostAndPort(config, errors);
		validateFilter(config.getFilter(), errors);
		validateAuth(config.getAuth(), errors);
	}

	private void validateKeyserver(KeySourceDto ks, List<String> errors) {
		if (ks.getConfig() == null) {
			errors.add("KEYSOURCE_CONFIG_REQUIRED");
			return;
		}

		if (isEmpty(ks.getConfig().getUrl())) {
			errors.add("KEYSOURCE_URL_REQUIRED");
			// The early return keeps a missing URL from also being reported as an invalid one.
			return;
		}

		if (!isValidKeyserverUrl(ks.getConfig().getUrl())) {
			errors.add("KEYSOURCE_KEYSERVER_URL_INVALID");
		}
	}

	private void validateHostAndPort(KeySourceConfigDto config, List<String> errors) {
		if (isEmpty(config.getLdapHost())) {
			errors.add("KEYSOURCE_LDAP_HOST_REQUIRED");
		} else {
			String host = config.getLdapHost().trim();
			if (host.contains("://")) {
				errors.add("KEYSOURCE_LDAP_HOST_INVALID_PROTOCOL");
			} else if (host.contains(" ")) {
				errors.add("KEYSOURCE_LDAP_HOST_INVALID_SPACES");
			} else if (!HostFormatValidator.isValid(host)) {
				errors.add("KEYSOURCE_LDAP_HOST_INVALID");
			}
		}

		if (config.getLdapPort() != null) {
			int port = config.getLdapPort();
			// A null port is allowed, while 0 or 70000 fall outside 1..65535 and are rejected.
			if (port < 1 || port > 65535) {
				errors.add("KEYSOURCE_LDAP_PORT_INVALID_RANGE");
			}
		}
	}

	private void validateFileOrUrl(KeySourceConfigDto config, List<String> errors) {
		// An uploaded file counts the same as a file path. A URL is still syntax-checked even when
		// the exclusive error was already added.
		boolean hasFile = !isEmpty(config.getFile()) || !isEmpty(config.getFileUpload());
		boolean hasUrl = !isEmpty(config.getUrl());

		if (!hasFile && !hasUrl) {
			errors.add("KEYSOURCE_FILE_OR_URL_REQUIRED");
		}

		if (hasFile && hasUrl) {
			errors.add("KEYSOURCE_FILE_OR_URL_EXCLUSIVE");
		}

		if (hasUrl && !isValidResourceUrl(config.getUrl())) {
			errors.add("KEYSOURCE_RESOURCE_URL_INVALID");
		}
	}

	private void validateBaseDn(String baseDn, List<String> errors) {
		try {
			// LdapName throws InvalidNameException for a malformed DN, such as one with a
			// component lacking '=' like "dc=a,b".
			new LdapName(baseDn);
		} catch (InvalidNameException e) {
			errors.add("KEYSOURCE_BASE_DN_INVALID");
		}
	}

	private void validateEmailAttribute(String emailAttribute, List<String> errors) {
		// Passes if either the name form or the numeric form matches.
		if (!LDAP_ATTRIBUTE_DESCRIPTOR.matcher(emailAttribute).matches()
				&& !LDAP_ATTRIBUTE_OID.matcher(emailAttribute).matches()) {
			errors.add("KEYSOURCE_EMAIL_ATTRIBUTE_INVALID");
		}
	}

	private void validateFilter(String filter, List<String> errors) {
		if (!isEmpty(filter) && !hasBalancedFilterParentheses(filter)) {
			errors.add("KEYSOURCE_FILTER_INVALID");
		}
	}

	private boolean hasBalancedFilterParentheses(String filter) {
		// The filter must be wrapped in parentheses, so "cn=*" is rejected before any counting.
		if (!filter.startsWith("(") || !filter.endsWith(")")) {
			return false;
		}

		int depth = 0;
		boolean escaped = false;
		for (int index = 0; index < filter.length(); index++) {
			char character = filter.charAt(index);
			// A backslash makes the next character literal, so in (cn=a\)) the escaped ')' is
			// skipped and the depth goes 1 then back to 0, which passes.
			if (escaped) {
				escaped = false;
				continue;
			}

			if (character == '\\') {
				escaped = true;
				continue;
			}

			if (character == '(') {
				depth++;
			} else if (character == ')') {
				depth--;
				// A close with no open before it fails at once: in "(a))(b)" the depth goes 1, 0,
				// -1.
				if (depth < 0) {
					return false;
				}
			}
		}

		// A trailing lone backslash leaves escaped true and fails. "(a)(b)" passes because only
		// the overall balance is checked.
		return depth == 0 && !escaped;
	}

	private boolean isValidResourceUrl(String value) {
		try {
			// toURL throws IllegalArgumentException for a relative value such as "keys/a.p12" and
			// MalformedURLException for a scheme with no URL handler, so both count as invalid.
			new URI(value).toURL();
			return true;
		} catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
			return false;
		}
	}

	private boolean isValidKeyserverUrl(String value) {
		try {
			URI uri = new URI(value);
			String scheme = uri.getScheme();
			return uri.isAbsolute()
					&& scheme != null
					&& KEYSERVER_SCHEMES.contains(scheme.toLowerCase(Locale.ROOT))
					&& uri.getHost() != null;
		} catch (URISyntaxException e) {
			return false;
		}
	}

	private void validateAuth(KeySourceConfigAuthDto auth, List<String> errors) {
		if (auth == null || auth.getType() == null) {
			errors.add("KEYSOURCE_AUTH_TYPE_REQUIRED");
			return;
		}

		// Only simple auth needs a user and a password, and any other auth type passes with no
		// further checks.
		if (auth.getType() == KeySourceConfigAuthDto.AuthType.simple) {
			if (isEmpty(auth.getUser())) {
				errors.add("KEYSOURCE_AUTH_USER_REQUIRED");
			}

			if (isEmpty(auth.getPassword())) {
				errors.add("KEYSOURCE_AUTH_PASSWORD_REQUIRED");
			}
		}
	}

	private boolean isEmpty(String value) {
		// Trimming makes a value of only whitespace count as empty.
		return value == null || value.trim().isEmpty();
	}

	private boolean isEmpty(MultipartFile file) {
		// MultipartFile.isEmpty is true when no file was chosen or the uploaded file has no
		// content.
		return file == null || file.isEmpty();
	}
}
