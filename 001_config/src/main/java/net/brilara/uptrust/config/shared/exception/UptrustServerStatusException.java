package net.brilara.uptrust.config.shared.exception;

import net.brilara.uptrust.config.core.lifecycle.UptrustServerStatus;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Exception thrown when the Uptrust server is not in a restart-ready state
 */
public class UptrustServerStatusException extends ResponseStatusException {
    
    private final UptrustServerStatus status;
    
    /**
     * Always answers 503 with the reason key restartFailed, whatever the status; the checked
     * status is kept so handlers can report which state blocked the restart.
     */
    public UptrustServerStatusException(UptrustServerStatus status) {
        super(HttpStatus.SERVICE_UNAVAILABLE, "restartFailed");
        this.status = status;
    }
    
    /**
     * Get the server status that was checked
     */
    public UptrustServerStatus getStatus() {
        return status;
    }
}
