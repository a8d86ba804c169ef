/*
 * Unchecked base for license failures; ApiExceptionHandler answers those without a narrower
 * handler with 400 LICENSE_INVALID.
 */
package net.brilara.uptrust.config.shared.exception;

/**
 * Base of the license exceptions.
 */
public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
