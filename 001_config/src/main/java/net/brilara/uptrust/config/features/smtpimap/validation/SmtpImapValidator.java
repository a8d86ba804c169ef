/*
 * Checks an SMTP/IMAP configuration field by field and returns a list of error codes, empty when
 * every check passes. validate covers three endpoints (SMTP, SMTP MTA, IMAP), each with a host, a
 * port and a TLS setting, and checks them in that order. A blank field yields a *_REQUIRED code
 * and skips its format check; otherwise the host goes to HostFormatValidator, the port to
 * validatePort and the TLS value to validateTls, which append to the same list. Every problem is
 * collected, and only a null config returns early. No per-call state is kept in fields.
 */
package net.brilara.uptrust.config.features.smtpimap.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.brilara.uptrust.config.features.smtpimap.model.SmtpImapConfigDto;
import net.brilara.uptrust.config.shared.validation.HostFormatValidator;

import org.springframework.stereotype.Component;

/**
 * Validator für SMTP/IMAP-Konfigurationen.
 */
@Component
public class SmtpImapValidator {

    /**
     * Inclusive port bounds, so "0" gets the range code and both "1" and "65535" pass.
     */
    private static final int MIN_PORT = 1;
    private static final int MAX_PORT = 65535;

    /**
     * Values are compared after trimming and lower-casing, so " STARTTLS " is accepted as
     * "starttls".
     */
    private static final Set<String> ALLOWED_TLS_VALUES = Set.of(
        "enabled",
        "disabled",
        "starttls"
    );

    public List<String> validate(SmtpImapConfigDto config) {
        List<String> errors = new ArrayList<>();

        // A null config yields exactly one code, and no field checks run.
        if (config == null) {
            errors.add("SMTP_IMAP_CONFIG_NULL");
            return errors;
        }

        // Blank means null or whitespace only, which is why host validation never sees a null or
        // empty string.
        if (isBlank(config.getSmtpHost())) {
            errors.add("SMTP_HOST_REQUIRED");
        } else if (!HostFormatValidator.isValid(config.getSmtpHost())) {
            errors.add("SMTP_HOST_INVALID");
        }

        if (isBlank(config.getSmtpPort())) {
            errors.add("SMTP_PORT_REQUIRED");
        } else {
            validatePort(config.getSmtpPort(), "SMTP_PORT_INVALID_FORMAT",
                "SMTP_PORT_INVALID_RANGE", errors);
        }

        if (isBlank(config.getSmtpTls())) {
            errors.add("SMTP_TLS_REQUIRED");
        } else {
            validateTls(config.getSmtpTls(), "SMTP_TLS_INVALID_VALUE", errors);
        }

        if (isBlank(config.getSmtpMtaHost())) {
            errors.add("SMTP_MTA_HOST_REQUIRED");
        } else if (!HostFormatValidator.isValid(config.getSmtpMtaHost())) {
            errors.add("SMTP_MTA_HOST_INVALID");
        }

        if (isBlank(config.getSmtpMtaPort())) {
            errors.add("SMTP_MTA_PORT_REQUIRED");
        } else {
            validatePort(config.getSmtpMtaPort(), "SMTP_MTA_PORT_INVALID_FORMAT",
                "SMTP_MTA_PORT_INVALID_RANGE", errors);
        }

        if (isBlank(config.getSmtpMtaTls())) {
            errors.add("SMTP_MTA_TLS_REQUIRED");
        } else {
            validateTls(config.getSmtpMtaTls(), "SMTP_MTA_TLS_INVALID_VALUE", errors);
        }

        if (isBlank(config.getImapHost())) {
            errors.add("IMAP_HOST_REQUIRED");
        } else if (!HostFormatValidator.isValid(config.getImapHost())) {
            errors.add("IMAP_HOST_INVALID");
        }

        if (isBlank(config.getImapPort())) {
            errors.add("IMAP_PORT_REQUIRED");
        } else {
            validatePort(config.getImapPort(), "IMAP_PORT_INVALID_FORMAT",
                "IMAP_PORT_INVALID_RANGE", errors);
        }

        if (isBlank(config.getImapTls())) {
            errors.add("IMAP_TLS_REQUIRED");
        } else {
            validateTls(config.getImapTls(), "IMAP_TLS_INVALID_VALUE", errors);
        }

        return errors;
    }

    private void validatePort(String portValue, String invalidFormatCode, String invalidRangeCode,
        List<String> errors) {
        // Surrounding whitespace is tolerated, so " 25 " passes as port 25.
        String normalized = portValue.trim();
        // Only ASCII digits match, so "-1" and "25.0" get the format code, not the range code.
        if (!normalized.matches("\\d+")) {
            errors.add(invalidFormatCode);
            return;
        }

        // A digits-only string can still overflow int: "70000" parses and gets the range code, but
        // "99999999999" throws and gets the format code.
        try {
            int port = Integer.parseInt(normalized);
            if (port < MIN_PORT || port > MAX_PORT) {
                errors.add(invalidRangeCode);
            }
        } catch (NumberFormatException e) {
            errors.add(invalidFormatCode);
        }
    }

    private void validateTls(String tlsValue, String invalidValueCode, List<String> errors) {
        // Locale.ROOT keeps lower-casing independent of the default locale, so "STARTTLS" always
        // maps to "starttls".
        String normalized = tlsValue.trim().toLowerCase(Locale.ROOT);
        if (!ALLOWED_TLS_VALUES.contains(normalized)) {
            errors.add(invalidValueCode);
        }
    }

    private boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
