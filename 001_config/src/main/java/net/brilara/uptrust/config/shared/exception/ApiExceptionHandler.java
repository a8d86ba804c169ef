package net.brilara.uptrust.config.shared.exception;

import java.util.List;

import net.brilara.uptrust.config.shared.constants.ErrorCodes;
import net.brilara.uptrust.config.shared.model.ApiResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

/**
 * Turns the project's exceptions into an {@link ApiResponse} error with a 4xx status, its error
 * being a code from {@link ErrorCodes} where one exists, so that the frontend can translate it.
 * The most specific handler wins.
 */
@RestControllerAdvice
public class ApiExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(ApiExceptionHandler.class);

    /**
     * 400; the codes are the error (comma-separated) and, as a list, the data.
     */
    @ExceptionHandler(ValidationException.class)
    public ResponseEntity<ApiResponse<List<String>>> handleValidation(ValidationException e) {
        logger.info("{}", e.getMessage());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(ApiResponse.error(String.join(",", e.getErrors()), e.getErrors()));
    }

    @ExceptionHandler(KeySourceNotFoundException.class)
    public ResponseEntity<ApiResponse<Void>> handleKeySourceNotFound(KeySourceNotFoundException e) {
        return error(HttpStatus.NOT_FOUND, ErrorCodes.KEYSOURCE_NOT_FOUND, e);
    }

    @ExceptionHandler(DomainKeyNotFoundException.class)
    public ResponseEntity<ApiResponse<Void>> handleDomainKeyNotFound(DomainKeyNotFoundException e) {
        return error(HttpStatus.NOT_FOUND, ErrorCodes.DOMAIN_KEY_NOT_FOUND, e);
    }

    @ExceptionHandler(ConfigurationNotFoundException.class)
    public ResponseEntity<ApiResponse<Void>> handleConfigurationNotFound(ConfigurationNotFoundException e) {
        return error(HttpStatus.NOT_FOUND, ErrorCodes.CONFIG_NOT_FOUND, e);
    }

    /**
     * Any other configuration failure (its message is a code such as DISCARD_CONFIG_FAILED or
     * FALLBACK_KEY_PASSWORD_NOT_CONFIGURED, or names the configuration file that failed).
     */
    @ExceptionHandler(ConfigurationException.class)
    public ResponseEntity<ApiResponse<Void>> handleConfiguration(ConfigurationException e) {
        return error(HttpStatus.CONFLICT, e.getMessage(), e);
    }

    @ExceptionHandler(LicenseNotConfiguredException.class)
    public ResponseEntity<ApiResponse<Void>> handleLicenseNotConfigured(LicenseNotConfiguredException e) {
        return error(HttpStatus.NOT_FOUND, ErrorCodes.LICENSE_NOT_CONFIGURED, e);
    }

    @ExceptionHandler(LicenseNotProvidedException.class)
    public ResponseEntity<ApiResponse<Void>> handleLicenseNotProvided(LicenseNotProvidedException e) {
        return error(HttpStatus.BAD_REQUEST, ErrorCodes.LICENSE_NOT_PROVIDED, e);
    }

    @ExceptionHandler(LicenseException.class)
    public ResponseEntity<ApiResponse<Void>> handleLicenseInvalid(LicenseException e) {
        return error(HttpStatus.BAD_REQUEST, ErrorCodes.LICENSE_INVALID, e);
    }

    /**
     * The key source could not be opened or reached, the upload not stored, or a value names no
     * constant (e.g. a domain key type); the message tells why.
     */
    @ExceptionHandler({ KeySourceValidationException.class, FileOperationException.class, IllegalArgumentException.class })
    public ResponseEntity<ApiResponse<Void>> handleRejected(RuntimeException e) {
        return error(HttpStatus.BAD_REQUEST, e.getMessage(), e);
    }

    /**
     * For example moving the first key source up, or running the setup wizard a second time.
     */
    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<ApiResponse<Void>> handleIllegalState(IllegalStateException e) {
        return error(HttpStatus.CONFLICT, e.getMessage(), e);
    }

    @ExceptionHandler(MaxUploadSizeExceededException.class)
    public ResponseEntity<ApiResponse<Void>> handleUploadSize(MaxUploadSizeExceededException e) {
        return error(HttpStatus.PAYLOAD_TOO_LARGE, ErrorCodes.FILE_SIZE_EXCEEDED, e);
    }

    private static ResponseEntity<ApiResponse<Void>> error(HttpStatus status, String code, Exception e) {
        logger.info("Request failed with {} {}: {}", status.value(), code, e.getMessage());
        return ResponseEntity.status(status).body(ApiResponse.error(code));
    }
}
