package net.brilara.uptrust.config.shared.exception;

/**
 * Exception thrown when an uploaded file cannot be stored
 */
public class FileOperationException extends RuntimeException {

    public FileOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
