package net.brilara.uptrust.config.shared.exception;

/**
 * Exception thrown when license is required but not configured
 */
public class LicenseNotConfiguredException extends LicenseException {
    
    /**
     * Fixed message; callers tell it apart from LicenseNotProvidedException only by type.
     */
    public LicenseNotConfiguredException() {
        super("License not configured");
    }
}
