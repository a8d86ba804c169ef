package net.brilara.uptrust.config.core.lifecycle;

/**
 * UptrustServerService treats only RUNNING as a successful startup.
 */
public enum UptrustServerStatus {
    /** Server process is not running */
    NOT_RUNNING,

    /** Server is starting up */
    INITIALIZING,

    /** Server is fully running and healthy */
    RUNNING,

    /** Server failed to start or crashed */
    FAILED
}
