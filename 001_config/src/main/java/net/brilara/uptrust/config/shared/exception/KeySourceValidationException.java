package net.brilara.uptrust.config.shared.exception;

/**
 * Exception thrown when a key source validation fails
 */
public class KeySourceValidationException extends RuntimeException {
    /**
     * Unchecked, and unlike its siblings not a ConfigurationException, so handlers for those won't
     * catch it.
     */
    public KeySourceValidationException(String message) {
        super(message);
    }
    
    public KeySourceValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
