package net.brilara.uptrust.config.core.lifecycle.status;

import net.brilara.uptrust.config.core.lifecycle.UptrustServerStatus;
import net.brilara.uptrust.config.core.lifecycle.config.LifecycleConfiguration;
import net.brilara.uptrust.config.core.lifecycle.health.HealthCheckClient;
import net.brilara.uptrust.config.core.lifecycle.process.ProcessManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Resolves server status by checking process state and health endpoints.
 * 
 * <p>This component determines the actual status by verifying:
 * <ol>
 *   <li>Whether the process is running</li>
 *   <li>Whether the health endpoint responds (if process is running)</li>
 * </ol>
 */
@Component
public class ServerStatusResolver {
    
    private static final Logger logger = LoggerFactory.getLogger(ServerStatusResolver.class);
    
    private final ProcessManager processManager;
    private final HealthCheckClient healthCheckClient;
    private final LifecycleConfiguration config;
    
    public ServerStatusResolver(
            ProcessManager processManager,
            HealthCheckClient healthCheckClient,
            LifecycleConfiguration config) {
        this.processManager = processManager;
        this.healthCheckClient = healthCheckClient;
        this.config = config;
    }
    
    /**
     * Gets the current actual status of the server.
     * This performs a fresh check every time (single attempt).
     * 
     * @return Current server status
     */
    public UptrustServerStatus getCurrentStatus() {
        // Use non-blocking mode: actually check the status, but don't wait
        return waitForServerReady(0, 100);
    }
    
    /**
     * Waits for the Uptrust server to become ready after starting.
     * 
     * <p>This method polls the server status until it's ready or a timeout occurs.
     * 
     * @return Final server status after waiting
     */
    public UptrustServerStatus waitForServerReady() {
        return waitForServerReady(
            config.getStartupTimeoutMs(),
            config.getHealthCheckPollIntervalMs()
        );
    }
    
    /**
     * Waits for the Uptrust server to become ready with custom timeout and poll interval.
     * 
     * <p>This method polls the server status until it's ready or a timeout occurs.
     * Use timeout=0 for a non-blocking single status check.
     * 
     * @param timeoutMs timeout in milliseconds (0 = non-blocking, single check)
     * @param pollIntervalMs poll interval in milliseconds
     * @return Final server status after waiting
     */
    public UptrustServerStatus waitForServerReady(long timeoutMs, long pollIntervalMs) {
        // With timeoutMs 0, endTime equals startTime, so the do-while runs one check and never
        // sleeps; e.g. timeout 30000 at start 1000 gives a deadline of 31000.
        long startTime = System.currentTimeMillis();
        long endTime = startTime + timeoutMs;
        
        if (timeoutMs > 0) {
            logger.info("Waiting for server to be ready (timeout: {}ms)", timeoutMs);
        }
        
        // do-while makes sure at least one status check happens, even when the deadline has
        // already passed.
        do {
            UptrustServerStatus status = getActualStatus();
            
            // If server is running, return success
            if (status == UptrustServerStatus.RUNNING) {
                if (timeoutMs > 0) {
                    logger.info("Server is ready and running");
                }
                // Only RUNNING ends the wait early with success. A FAILED health result keeps
                // polling until the deadline, then FAILED.
                return status;
            }
            
            // If process crashed (NOT_RUNNING), return failure immediately
            if (status == UptrustServerStatus.NOT_RUNNING) {
                if (timeoutMs > 0) {
                    logger.warn("Server process terminated during startup: {}", status);
                }
                // A blocking wait reports NOT_RUNNING as FAILED; the non-blocking check
                // (getCurrentStatus) returns NOT_RUNNING as is.
                return timeoutMs > 0 ? UptrustServerStatus.FAILED : status;
            }
            
            // Non-blocking mode: return INITIALIZING immediately
            if (timeoutMs == 0 && status == UptrustServerStatus.INITIALIZING) {
                // Only the non-blocking call returns INITIALIZING. A blocking call keeps polling
                // and ends in RUNNING or FAILED.
                return status;
            }
            
            // Still initializing, wait before next check
            if (System.currentTimeMillis() < endTime) {
                // The last sleep can overshoot the deadline by up to pollIntervalMs. E.g. 900 ms
                // left with a 1000 ms interval waits the full 1000 ms before the loop exits.
                try {
                    Thread.sleep(pollIntervalMs);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers further up can still see the
                    // interrupt.
                    Thread.currentThread().interrupt();
                    logger.warn("Interrupted while waiting for server ready");
                    return UptrustServerStatus.FAILED;
                }
            }
            
        } while (System.currentTimeMillis() < endTime);
        
        // Timeout reached
        if (timeoutMs > 0) {
            logger.error("Server startup timeout after {}ms", timeoutMs);
        }
        return UptrustServerStatus.FAILED;
    }
    
    /**
     * Performs the actual status check (without waiting).
     * 
     * @return Current actual server status
     */
    private UptrustServerStatus getActualStatus() {
        // Check 1: Is the process running?
        if (!processManager.isProcessRunning()) {
            return UptrustServerStatus.NOT_RUNNING;
        }
        
        // Check 2: Is the health endpoint responding?
        try {
            // A normal false answer means the server is up but unhealthy (FAILED). An exception
            // means the endpoint is not reachable yet (INITIALIZING).
            boolean isHealthy = healthCheckClient.isHealthy();
            logger.debug("Health check passed: {}", isHealthy);
            return isHealthy ? UptrustServerStatus.RUNNING : UptrustServerStatus.FAILED;
        } catch (Exception e) {
            logger.debug("Health check failed, server might be initializing", e);
            return UptrustServerStatus.INITIALIZING;
        }
    }
    
    /**
     * Validates that no other Uptrust server is running.
     * 
     * <p>This is a convenience wrapper around the HealthCheckClient.
     * 
     * @throws IllegalStateException if another server is running
     */
    public void validateNoOtherServerRunning() {
        try {
            // Any exception from the health check counts as "no server running". Only a true
            // answer blocks startup.
            if (healthCheckClient.isHealthy()) {
                throw new IllegalStateException(
                    "Another Uptrust server instance is already running. " +
                    "Please stop it before starting the config server.");
            }
        } catch (IllegalStateException e) {
            // Rethrown so the generic catch below does not swallow the rejection thrown just
            // above.
            throw e;
        } catch (Exception e) {
            // Health check failed, no server running - this is what we want
            logger.debug("No other server detected (health check failed as expected)");
        }
    }
}
