package net.brilara.uptrust.config.shared.exception;

/**
 * Exception thrown when discard configuration fails
 */
public class DiscardConfigurationException extends ConfigurationException {
    
    /**
     * The message is a fixed code rather than prose, and the detail travels in the cause.
     */
    public DiscardConfigurationException(Throwable cause) {
        super("DISCARD_CONFIG_FAILED", cause);
    }
}
