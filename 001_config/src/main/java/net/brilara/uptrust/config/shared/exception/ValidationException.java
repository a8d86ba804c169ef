package net.brilara.uptrust.config.shared.exception;

import java.util.List;

/**
 * Exception thrown when input fails validation. Carries the error codes (see ErrorCodes) so the
 * client can translate them.
 */
public class ValidationException extends RuntimeException {

    private final List<String> errors;

    /**
     * @param context what was validated, e.g. "Key source"
     * @param errors  the error codes found
     */
    public ValidationException(String context, List<String> errors) {
        super(context + " validation failed: " + errors);
        this.errors = List.copyOf(errors);
    }

    public List<String> getErrors() {
        return errors;
    }
}
