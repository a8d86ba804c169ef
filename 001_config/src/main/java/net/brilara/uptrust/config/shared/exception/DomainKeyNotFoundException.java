package net.brilara.uptrust.config.shared.exception;

/**
 * Exception thrown when a domain key is not found
 */
public class DomainKeyNotFoundException extends ConfigurationException {
    
    /**
     * The uuid is appended verbatim, so a null uuid yields the text "null".
     */
    public DomainKeyNotFoundException(String uuid) {
        super("Domain key not found: " + uuid);
    }
}
