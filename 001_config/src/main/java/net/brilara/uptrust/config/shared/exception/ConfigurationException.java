package net.brilara.uptrust.config.shared.exception;

/**
 * Base of the configuration exceptions. Unchecked, so a failure inside a transaction rolls it back.
 */
public class ConfigurationException extends RuntimeException {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
