/*
 * Holds timing and output settings for the managed server process, with defaults that Spring
 * overrides from uptrust.lifecycle properties. ProcessManager reads the graceful shutdown timeout
 * when stopping the process. ProcessMonitorService reads the capture flag to choose between
 * copying output into the log service and discarding it.
 */
package net.brilara.uptrust.config.core.lifecycle.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "uptrust.lifecycle")
public class LifecycleConfiguration {
    /** Timeout for server startup in milliseconds */
    private long startupTimeoutMs = 50000;

    /** Interval between health checks in milliseconds */
    private long healthCheckPollIntervalMs = 1000;

    /** Whether to capture process output */
    private boolean captureProcessOutput = true;

    /** Graceful shutdown timeout in milliseconds */
    private long gracefulShutdownTimeoutMs = 30000;

    public long getStartupTimeoutMs() {
        return startupTimeoutMs;
    }

    public void setStartupTimeoutMs(long startupTimeoutMs) {
        this.startupTimeoutMs = startupTimeoutMs;
    }

    public long getHealthCheckPollIntervalMs() {
        return healthCheckPollIntervalMs;
    }

    public void setHealthCheckPollIntervalMs(long healthCheckPollIntervalMs) {
        this.healthCheckPollIntervalMs = healthCheckPollIntervalMs;
    }

    public boolean isCaptureProcessOutput() {
        return captureProcessOutput;
    }

    public void setCaptureProcessOutput(boolean captureProcessOutput) {
        this.captureProcessOutput = captureProcessOutput;
    }

    public long getGracefulShutdownTimeoutMs() {
        return gracefulShutdownTimeoutMs;
    }

    /**
     * The value goes straight to Process.waitFor, so zero or a negative number skips the graceful
     * wait and goes on to a forced kill unless the process has already exited.
     */
    public void setGracefulShutdownTimeoutMs(long gracefulShutdownTimeoutMs) {
        this.gracefulShutdownTimeoutMs = gracefulShutdownTimeoutMs;
    }
}
