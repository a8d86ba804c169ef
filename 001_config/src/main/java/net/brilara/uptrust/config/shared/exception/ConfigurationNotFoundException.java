/*
 * Signals that the configuration is missing, with a fixed default message or a caller-supplied
 * one, both passed up to ConfigurationException.
 */
package net.brilara.uptrust.config.shared.exception;

/**
 * Exception thrown when configuration is not found
 */
public class ConfigurationNotFoundException extends ConfigurationException {
    
    public ConfigurationNotFoundException() {
        super("Uptrust configuration not found");
    }
    
    public ConfigurationNotFoundException(String message) {
        super(message);
    }
}
