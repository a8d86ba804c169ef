package net.brilara.uptrust.config.shared.exception;

/**
 * Exception thrown when a license cannot be read or its signature does not verify
 */
public class LicenseInvalidException extends LicenseException {

    public LicenseInvalidException(String message) {
        super(message);
    }

    public LicenseInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
