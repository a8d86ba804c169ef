package net.brilara.uptrust.config.features.logging.model;

import java.time.LocalDateTime;

import lombok.Value;

/**
 * One raw line of the gateway's output with the time it was received (or read from the log file).
 */
@Value
public class LogEntry {

	LocalDateTime timestamp;

	String message;
}
