package net.brilara.uptrust.config.shared.exception;

/**
 * Exception thrown when a key source is not found
 */
public class KeySourceNotFoundException extends ConfigurationException {
    
    public KeySourceNotFoundException(String uuid) {
        super("Key source not found: " + uuid);
    }
    
    /**
     * The flag's value is never read; it only separates this constructor from the uuid one.
     */
    public KeySourceNotFoundException(String message, boolean customMessage) {
        super(message);
    }
}
