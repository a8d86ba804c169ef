package net.brilara.uptrust.config.shared.exception;

/**
 * Exception thrown when no license is provided
 */
public class LicenseNotProvidedException extends LicenseException {
    
    /**
     * Fixed message; callers tell it apart from LicenseNotConfiguredException only by type.
     */
    public LicenseNotProvidedException() {
        super("License not provided");
    }
}
