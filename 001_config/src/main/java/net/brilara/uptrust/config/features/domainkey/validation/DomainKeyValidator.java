/*
 * Checks a domain key and returns error codes instead of throwing; an empty list means the key is
 * valid, and the email gets at most one code.
 */
package net.brilara.uptrust.config.features.domainkey.validation;

import jakarta.mail.internet.AddressException;

import java.util.ArrayList;
import java.util.List;

import net.brilara.uptrust.config.features.domainkey.model.DomainKeyDto;

import org.apache.james.core.MailAddress;
import org.springframework.stereotype.Component;

@Component
public class DomainKeyValidator {

    public List<String> validate(DomainKeyDto domainKey) {
        List<String> errors = new ArrayList<>();
        if (domainKey == null) {
            errors.add("DOMAIN_KEY_NULL");
            return errors;
        }
        if (isBlank(domainKey.getEmail())) {
            errors.add("DOMAIN_KEY_EMAIL_REQUIRED");
        } else {
            try {
                // The parsed address is thrown away: building it only serves as a syntax check by
                // the Apache James parser, and a blank email never gets here.
                new MailAddress(domainKey.getEmail());
            } catch (AddressException e) {
                errors.add("DOMAIN_KEY_EMAIL_INVALID");
            }
        }
        return errors;
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
