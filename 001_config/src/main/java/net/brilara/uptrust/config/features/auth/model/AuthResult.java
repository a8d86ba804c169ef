/*
 * Immutable outcome of an authentication operation, built only through the static factories, which
 * pair a Status with a message for the caller. Most factories fix the message text, but success
 * and the one-argument invalidCredentials take it from the caller. Two results with the same
 * status can therefore carry different messages, so branching should use getStatus rather than the
 * text.
 */
package net.brilara.uptrust.config.features.auth.model;

/**
 * Result of an authentication attempt.
 * Encapsulates success/failure status and error message.
 */
public class AuthResult {

    public enum Status {
        SUCCESS,
        INVALID_CREDENTIALS,
        INVALID_USERNAME,
        RATE_LIMITED,
        ALREADY_INITIALIZED
    }

    private final Status status;
    private final String message;

    private AuthResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public static AuthResult success(String message) {
        return new AuthResult(Status.SUCCESS, message);
    }

    public static AuthResult invalidCredentials() {
        return new AuthResult(Status.INVALID_CREDENTIALS, "Invalid credentials");
    }

    public static AuthResult alreadyInitialized() {
        return new AuthResult(Status.ALREADY_INITIALIZED, "Password is already initialized");
    }

    public static AuthResult invalidUsername() {
        return new AuthResult(Status.INVALID_USERNAME, "Invalid username");
    }

    /**
     * Same status as the no-argument form but with a custom message, used for example when the old
     * password does not match during a password change.
     */
    public static AuthResult invalidCredentials(String message) {
        return new AuthResult(Status.INVALID_CREDENTIALS, message);
    }

    public static AuthResult rateLimited() {
        return new AuthResult(Status.RATE_LIMITED, "Too many requests - please try again later");
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
