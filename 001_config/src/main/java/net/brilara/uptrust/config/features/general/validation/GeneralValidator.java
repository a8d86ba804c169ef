/*
 * Checks a submitted general configuration and collects every problem found as a string error
 * code, instead of stopping at the first failure. validate is the only public method. It walks the
 * nested sections (cryptography, incoming mail, outgoing mail and decoration), and each private
 * helper appends to the same list, so the codes appear in the order the checks run. An empty
 * result means the configuration passed.
 */
package net.brilara.uptrust.config.features.general.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.brilara.uptrust.config.features.general.model.CryptographyDto;
import net.brilara.uptrust.config.features.general.model.DecorationDto;
import net.brilara.uptrust.config.features.general.model.DecryptionDto;
import net.brilara.uptrust.config.features.general.model.EncryptionDto;
import net.brilara.uptrust.config.features.general.model.IncomingMailDto;
import net.brilara.uptrust.config.features.general.model.OutgoingMailDto;
import net.brilara.uptrust.config.features.general.model.UptrustDto;
import net.brilara.uptrust.service.decorator.DecoratorServiceConfiguration;

import org.springframework.stereotype.Component;

@Component
public class GeneralValidator {

    /**
     * A missing section adds its REQUIRED code and skips that section's deeper checks, so nested
     * getters are only called on non-null objects. Cryptography is the exception: its null check
     * lives inside its own helper.
     */
    public List<String> validate(final UptrustDto uptrust) {
        final List<String> errors = new ArrayList<>();

        // Nothing else can be read from a null configuration, so the result is this single code.
        if (uptrust == null) {
            errors.add("CONFIG_GENERAL_NULL");
            return errors;
        }

        validateCryptography(uptrust.getCryptography(), errors);
        
        if(uptrust.getIncomingMail() == null) {
            errors.add("CONFIG_INCOMING_MAIL_REQUIRED");
        } else {
            validateIncomingMail(uptrust.getIncomingMail(), errors);
        }
        if(uptrust.getOutgoingMail() == null) {
            errors.add("CONFIG_OUTGOING_MAIL_REQUIRED");
        } else {
            validateOutgoingMail(uptrust.getOutgoingMail(), errors);
        }
        if(uptrust.getDecoration() == null) {
            errors.add("CONFIG_DECORATION_REQUIRED");
        } else {
            validateDecoration(uptrust.getDecoration(), errors);
        }

        return errors;
    }

    /**
     * A null cryptography section yields one code and returns early. Otherwise encryption,
     * decryption and validation are checked independently, so up to three REQUIRED codes can be
     * added here.
     */
    private void validateCryptography(CryptographyDto cryptography, List<String> errors) {
        if (cryptography == null) {
            errors.add("CONFIG_CRYPTOGRAPHY_REQUIRED");
            return;
        }

        // Validate encryption configuration
        if (cryptography.getEncryption() == null) {
            errors.add("CONFIG_ENCRYPTION_REQUIRED");
        } else {
            validateEncryption(cryptography.getEncryption(), errors);
        }

        // Validate decryption configuration
        if (cryptography.getDecryption() == null) {
            errors.add("CONFIG_DECRYPTION_REQUIRED");
        } else {
            validateDecryption(cryptography.getDecryption(), errors);
        }

        // Validate validation configuration
        if (cryptography.getValidation() == null) {
            errors.add("CONFIG_VALIDATION_REQUIRED");
        }
    }

    private void validateEncryption(EncryptionDto encryption, List<String> errors) {
        // No encryption-specific checks yet
    }

    /**
     * With inline checking on, a regex is required, and one that is only whitespace counts as
     * missing; it must also compile. With inline checking off, the regex is optional, but any
     * non-empty value must still compile, and whitespace-only text is compiled rather than
     * rejected. For example, "[abc" adds CONFIG_PGP_REGEX_INVALID in either branch.
     */
    private void validateDecryption(DecryptionDto decryption, List<String> errors) {
        // Validate PGP regex if pgpCheckInline is enabled
        if (decryption.isPgpCheckInline()) {
            if (decryption.getPgpBinaryRegex() == null || decryption.getPgpBinaryRegex().trim().isEmpty()) {
                errors.add("CONFIG_PGP_REGEX_REQUIRED");
            } else {
                try {
                    Pattern.compile(decryption.getPgpBinaryRegex());
                } catch (PatternSyntaxException e) {
                    errors.add("CONFIG_PGP_REGEX_INVALID");
                }
            }
        } else {
            // Validate regex pattern if provided and pgpCheckInline is disabled
            if (decryption.getPgpBinaryRegex() != null && !decryption.getPgpBinaryRegex().isEmpty()) {
                try {
                    Pattern.compile(decryption.getPgpBinaryRegex());
                } catch (PatternSyntaxException e) {
                    errors.add("CONFIG_PGP_REGEX_INVALID");
                }
            }
        }
    }

    private void validateIncomingMail(IncomingMailDto incomingMail, List<String> errors) {
        // No incoming mail checks yet
    }
    
    /**
     * Both fields are checked independently, so one or both codes may be added.
     */
    private void validateOutgoingMail(OutgoingMailDto outgoingMail, List<String> errors) {
        if(outgoingMail.getProtection() == null) {
            errors.add("CONFIG_PROTECTION_TYPE_REQUIRED");
        }
        if(outgoingMail.getProtectionFailureBehaviour() == null) {
            errors.add("CONFIG_PROTECTION_FAILURE_BEHAVIOUR_REQUIRED");
        }
    }

    private void validateDecoration(DecorationDto decoration, List<String> errors) {
        if(decoration.getInsertProtectionIndicators() == null) {
            errors.add("CONFIG_PROTECTION_INDICATORS_REQUIRED");
        }
        // A null directive also differs from NEVER, so a null directive with a null location adds
        // both PROTECTION_INDICATORS_REQUIRED and INDICATOR_LOCATION_REQUIRED. Only NEVER makes
        // the location optional.
        if(decoration.getInsertProtectionIndicators() != DecoratorServiceConfiguration.EShowDecorationsDirective.NEVER) {
            if(decoration.getProtectionIndicatorLocation() == null) {
                errors.add("CONFIG_INDICATOR_LOCATION_REQUIRED");
            }
        }
    }
}
