package net.brilara.uptrust.config.shared.constants;

/**
 * Constants for all ErrorCodes used in ControllerAdvices so that the frontend can react by
 * using translations.
 */
public final class ErrorCodes {

    /**
     * Hides the implicit public default constructor.
     */
    private ErrorCodes() {
    }

    /* KeySourceDto validation error codes */
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_NULL = "KEYSOURCE_NULL";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_NAME_REQUIRED = "KEYSOURCE_NAME_REQUIRED";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_TYPE_REQUIRED = "KEYSOURCE_TYPE_REQUIRED";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_CRYPTOGRAPHY_REQUIRED = "KEYSOURCE_CRYPTOGRAPHY_REQUIRED";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_CONFIDENTIALITY_REQUIRED = "KEYSOURCE_CONFIDENTIALITY_REQUIRED";

    /* KeyConfig validation error codes */
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_CONFIG_REQUIRED = "KEYSOURCE_CONFIG_REQUIRED";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_FILE_OR_URL_REQUIRED = "KEYSOURCE_FILE_OR_URL_REQUIRED";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_KEYSTORE_TYPE_REQUIRED = "KEYSOURCE_KEYSTORE_TYPE_REQUIRED";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_PASSWORD_REQUIRED = "KEYSOURCE_PASSWORD_REQUIRED";

    /* HttpConfig validation error codes */
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_URL_REQUIRED = "KEYSOURCE_URL_REQUIRED";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_HOST_URL_REQUIRED = "KEYSOURCE_HOST_URL_REQUIRED";

    /* LdapConfig validation error codes */
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_LDAP_HOST_REQUIRED = "KEYSOURCE_LDAP_HOST_REQUIRED";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_LDAP_HOST_INVALID_PROTOCOL = "KEYSOURCE_LDAP_HOST_INVALID_PROTOCOL";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_LDAP_HOST_INVALID_SPACES = "KEYSOURCE_LDAP_HOST_INVALID_SPACES";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_LDAP_PORT_INVALID_RANGE = "KEYSOURCE_LDAP_PORT_INVALID_RANGE";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_BASE_DN_REQUIRED = "KEYSOURCE_BASE_DN_REQUIRED";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_EMAIL_ATTRIBUTE_REQUIRED = "KEYSOURCE_EMAIL_ATTRIBUTE_REQUIRED";

    /* KeyAuthentication validation error codes */
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_AUTH_REQUIRED = "KEYSOURCE_AUTH_REQUIRED";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_USER_REQUIRED = "KEYSOURCE_USER_REQUIRED";

    /* Keystore validation error codes */
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_PRIVATE_ONLY_KEYSTORE = "KEYSOURCE_PRIVATE_ONLY_KEYSTORE";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_CRYPTOGRAPHY_MISMATCH_SMIME = "KEYSOURCE_CRYPTOGRAPHY_MISMATCH_SMIME";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_CRYPTOGRAPHY_MISMATCH_PGP = "KEYSOURCE_CRYPTOGRAPHY_MISMATCH_PGP";

    /* Cross-field validation error codes */
    /**
     * Constant for cross-field validation error code.
     */
    public static final String KEYSOURCE_PASSWORD_NOT_ALLOWED = "KEYSOURCE_PASSWORD_NOT_ALLOWED";
    /**
     * Constant for cross-field validation error code.
     */
    public static final String KEYSOURCE_FILE_OR_URL_EXCLUSIVE = "KEYSOURCE_FILE_OR_URL_EXCLUSIVE";

    /* KeyAuthentication sub-field validation error codes */
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_AUTH_TYPE_REQUIRED = "KEYSOURCE_AUTH_TYPE_REQUIRED";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_AUTH_USER_REQUIRED = "KEYSOURCE_AUTH_USER_REQUIRED";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_AUTH_PASSWORD_REQUIRED = "KEYSOURCE_AUTH_PASSWORD_REQUIRED";

    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_RESOURCE_URL_INVALID = "KEYSOURCE_RESOURCE_URL_INVALID";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_KEYSERVER_URL_INVALID = "KEYSOURCE_KEYSERVER_URL_INVALID";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_LDAP_HOST_INVALID = "KEYSOURCE_LDAP_HOST_INVALID";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_BASE_DN_INVALID = "KEYSOURCE_BASE_DN_INVALID";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_FILTER_INVALID = "KEYSOURCE_FILTER_INVALID";
    /**
     * Constant for {@link KeySourceDto} validation error code.
     */
    public static final String KEYSOURCE_EMAIL_ATTRIBUTE_INVALID = "KEYSOURCE_EMAIL_ATTRIBUTE_INVALID";

    /* SmtpImapConfigDto validation error codes */
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String SMTP_IMAP_CONFIG_NULL = "SMTP_IMAP_CONFIG_NULL";

    /* MailHostConfig validation error codes */
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String SMTP_HOST_REQUIRED = "SMTP_HOST_REQUIRED";
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String SMTP_PORT_REQUIRED = "SMTP_PORT_REQUIRED";
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String SMTP_TLS_REQUIRED = "SMTP_TLS_REQUIRED";
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String SMTP_MTA_HOST_REQUIRED = "SMTP_MTA_HOST_REQUIRED";
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String SMTP_MTA_PORT_REQUIRED = "SMTP_MTA_PORT_REQUIRED";
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String SMTP_MTA_TLS_REQUIRED = "SMTP_MTA_TLS_REQUIRED";
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String IMAP_HOST_REQUIRED = "IMAP_HOST_REQUIRED";
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String IMAP_PORT_REQUIRED = "IMAP_PORT_REQUIRED";
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String IMAP_TLS_REQUIRED = "IMAP_TLS_REQUIRED";

    /* Port format error codes */
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String SMTP_PORT_INVALID_FORMAT = "SMTP_PORT_INVALID_FORMAT";
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String SMTP_MTA_PORT_INVALID_FORMAT = "SMTP_MTA_PORT_INVALID_FORMAT";
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String IMAP_PORT_INVALID_FORMAT = "IMAP_PORT_INVALID_FORMAT";

    /* Port range error codes */
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String SMTP_PORT_INVALID_RANGE = "SMTP_PORT_INVALID_RANGE";
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String SMTP_MTA_PORT_INVALID_RANGE = "SMTP_MTA_PORT_INVALID_RANGE";
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String IMAP_PORT_INVALID_RANGE = "IMAP_PORT_INVALID_RANGE";

    /* TLS value error codes */
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String SMTP_TLS_INVALID_VALUE = "SMTP_TLS_INVALID_VALUE";
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String SMTP_MTA_TLS_INVALID_VALUE = "SMTP_MTA_TLS_INVALID_VALUE";
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String IMAP_TLS_INVALID_VALUE = "IMAP_TLS_INVALID_VALUE";

    /* Empty host error codes */
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String SMTP_HOST_INVALID = "SMTP_HOST_INVALID";
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String SMTP_MTA_HOST_INVALID = "SMTP_MTA_HOST_INVALID";
    /**
     * Constant for {@link SmtpImapConfigDto} validation error code.
     */
    public static final String IMAP_HOST_INVALID = "IMAP_HOST_INVALID";

    /* License validation error codes */
    /**
     * Constant for {@link LicenseController} securityMessage keys.
     */
    public static final String LICENSE_INVALID = "LICENSE_INVALID";
    /**
     * Constant for {@link LicenseController} securityMessage keys.
     */
    public static final String LICENSE_NOT_PROVIDED = "LICENSE_NOT_PROVIDED";
    /**
     * Constant for {@link LicenseController} securityMessage keys.
     */
    public static final String LICENSE_NOT_CONFIGURED = "LICENSE_NOT_CONFIGURED";
    /**
     * Constant for {@link LicenseController} securityMessage keys.
     */
    public static final String LICENSE_UPTRUST_CONFIG_NOT_FOUND = "LICENSE_UPTRUST_CONFIG_NOT_FOUND";
    /**
     * Constant for {@link LicenseController} securityMessage keys.
     */
    public static final String LICENSE_RETRIEVE_FAILED = "LICENSE_RETRIEVE_FAILED";
    /**
     * Constant for {@link LicenseController} securityMessage keys.
     */
    public static final String LICENSE_UPDATE_FAILED = "LICENSE_UPDATE_FAILED";

    /* ConfigGeneralDto validation error codes */
    /**
     * Constant for {@link ConfigGeneralDto} validation error code.
     */
    public static final String CONFIG_GENERAL_NULL = "CONFIG_GENERAL_NULL";
    /**
     * Constant for {@link ConfigGeneralDto} validation error code.
     */
    public static final String CONFIG_INCOMING_MAIL_REQUIRED = "CONFIG_INCOMING_MAIL_REQUIRED";
    /**
     * Constant for {@link ConfigGeneralDto} validation error code.
     */
    public static final String CONFIG_OUTGOING_MAIL_REQUIRED = "CONFIG_OUTGOING_MAIL_REQUIRED";
    /**
     * Constant for {@link ConfigGeneralDto} validation error code.
     */
    public static final String CONFIG_DECORATION_REQUIRED = "CONFIG_DECORATION_REQUIRED";
    /**
     * Constant for {@link ConfigGeneralDto} validation error code.
     */
    public static final String CONFIG_CRYPTOGRAPHY_REQUIRED = "CONFIG_CRYPTOGRAPHY_REQUIRED";
    /**
     * Constant for {@link ConfigGeneralDto} validation error code.
     */
    public static final String CONFIG_ENCRYPTION_REQUIRED = "CONFIG_ENCRYPTION_REQUIRED";
    /**
     * Constant for {@link ConfigGeneralDto} validation error code.
     */
    public static final String CONFIG_DECRYPTION_REQUIRED = "CONFIG_DECRYPTION_REQUIRED";
    /**
     * Constant for {@link ConfigGeneralDto} validation error code.
     */
    public static final String CONFIG_VALIDATION_REQUIRED = "CONFIG_VALIDATION_REQUIRED";
    /**
     * Constant for {@link ConfigGeneralDto} validation error code.
     */
    public static final String CONFIG_PGP_REGEX_REQUIRED = "CONFIG_PGP_REGEX_REQUIRED";
    /**
     * Constant for {@link ConfigGeneralDto} validation error code.
     */
    public static final String CONFIG_PGP_REGEX_INVALID = "CONFIG_PGP_REGEX_INVALID";

    /* ConfigProtection validation error codes */
    /**
     * Constant for {@link ConfigProtectionDto} validation error code.
     */
    public static final String CONFIG_PROTECTION_TYPE_REQUIRED = "CONFIG_PROTECTION_TYPE_REQUIRED";
    /**
     * Constant for {@link ConfigProtectionDto} validation error code.
     */
    public static final String CONFIG_PROTECTION_FAILURE_BEHAVIOUR_REQUIRED = "CONFIG_PROTECTION_FAILURE_BEHAVIOUR_REQUIRED";
    /**
     * Constant for {@link ConfigProtectionDto} validation error code.
     */
    public static final String CONFIG_PROTECTION_INDICATORS_REQUIRED = "CONFIG_PROTECTION_INDICATORS_REQUIRED";

    /* ConfigProtectionIndicator validation error codes */
    /**
     * Constant for {@link ConfigProtectionIndicatorDto} validation error code.
     */
    public static final String CONFIG_INDICATOR_LOCATION_REQUIRED = "CONFIG_INDICATOR_LOCATION_REQUIRED";

    /* File upload validation error codes */
    /**
     * Constant for file upload validation error code.
     */
    public static final String FILE_SIZE_EXCEEDED = "FILE_SIZE_EXCEEDED";

    /* Enum validation error codes */
    /**
     * Constant for {@link net.brilara.uptrust.config.shared.validation.EnumValidator} validation error code.
     */
    public static final String ENUM_VALIDATION_FAILED = "ENUM_VALIDATION_FAILED";

    /* Not found error codes */
    /**
     * Constant for config not found errors.
     */
    public static final String CONFIG_NOT_FOUND = "CONFIG_NOT_FOUND";

    /**
     * Constant for SMTP/IMAP config not found errors.
     */
    public static final String SMTP_IMAP_CONFIG_NOT_FOUND = "SMTP_IMAP_CONFIG_NOT_FOUND";

    /* KeyOperationsController error codes */
    /**
     * Constant for domain key operation failures.
     */
    public static final String DOMAIN_KEY_ADD_FAILED = "DOMAIN_KEY_ADD_FAILED";
    /**
     * Constant for domain key not found errors.
     */
    public static final String DOMAIN_KEY_NOT_FOUND = "DOMAIN_KEY_NOT_FOUND";
    /**
     * Constant for domain key null validation errors.
     */
    public static final String DOMAIN_KEY_NULL = "DOMAIN_KEY_NULL";
    /**
     * Constant for domain key email required validation errors.
     */
    public static final String DOMAIN_KEY_EMAIL_REQUIRED = "DOMAIN_KEY_EMAIL_REQUIRED";
    /**
     * Constant for domain key email invalid format errors.
     */
    public static final String DOMAIN_KEY_EMAIL_INVALID = "DOMAIN_KEY_EMAIL_INVALID";

    /* KeySource error codes */
    /**
     * KeySource not found error code.
     */
    public static final String KEYSOURCE_NOT_FOUND = "KEYSOURCE_NOT_FOUND";

    /**
     * KeySource delete failed error code.
     */
    public static final String KEYSOURCE_DELETE_FAILED = "KEYSOURCE_DELETE_FAILED";

    /* FallbackKeyController error codes */
    /**
     * Constant for fallback key missing file errors.
     */
    public static final String FALLBACK_KEY_FILE_REQUIRED = "FALLBACK_KEY_FILE_REQUIRED";

    /**
     * Constant for invalid fallback key errors.
     */
    public static final String FALLBACK_KEY_INVALID = "FALLBACK_KEY_INVALID";

    /**
     * Constant for fallback key password decryption failures.
     */
    public static final String FALLBACK_KEY_PASSWORD_DECRYPT_FAILED = "FALLBACK_KEY_PASSWORD_DECRYPT_FAILED";

    /**
     * Constant for fallback key password not configured errors.
     */
    public static final String FALLBACK_KEY_PASSWORD_NOT_CONFIGURED = "FALLBACK_KEY_PASSWORD_NOT_CONFIGURED";

    /**
     * Constant for fallback key password required errors.
     */
    public static final String FALLBACK_KEY_PASSWORD_REQUIRED = "FALLBACK_KEY_PASSWORD_REQUIRED";

    /* ConfigController error codes */
    /**
     * Constant for errors when validation errors are detected while applying the configuration.
     */
    public static final String APPLY_CONFIG_ERRORS_DETECTED = "APPLY_CONFIG_ERRORS_DETECTED";

    /**
     * Unexpected apply failure for the configuration API.
     */
    public static final String APPLY_CONFIG_FAILED = "APPLY_CONFIG_FAILED";

    /**
     * Constant for errors when no configuration is found.
     */
    public static final String APPLY_CONFIG_NOT_FOUND = "APPLY_CONFIG_NOT_FOUND";

    /**
     * Constant for discard operation unexpected errors.
     */
    public static final String DISCARD_CONFIG_FAILED = "DISCARD_CONFIG_FAILED";
}
