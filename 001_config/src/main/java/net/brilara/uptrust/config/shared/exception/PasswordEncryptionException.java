package net.brilara.uptrust.config.shared.exception;

/**
 * Exception thrown when a configuration password cannot be encrypted or decrypted
 */
public class PasswordEncryptionException extends RuntimeException {

    public PasswordEncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
