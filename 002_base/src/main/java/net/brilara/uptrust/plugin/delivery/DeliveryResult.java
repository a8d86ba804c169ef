/*
 * Immutable outcome of a secure delivery, made only through success(), with no error fields, or
 * failure(), which carries an error id and message.
 */
package net.brilara.uptrust.plugin.delivery;

/**
 * Outcome of a delivery: done, or failed with an error id and message.
 */
public class DeliveryResult {
	/**
	 * False for every failure; the error fields then hold what failure received, and both are null
	 * on success.
	 */
	private final boolean done;
	private final String errorId;
	private final String errorMessage;

	private DeliveryResult(final boolean done, final String errorId, final String errorMessage) {
		this.done = done;
		this.errorId = errorId;
		this.errorMessage = errorMessage;
	}

	public static DeliveryResult success() {
		return new DeliveryResult(true, null, null);
	}

	public static DeliveryResult failure(final String errorId, final String errorMessage) {
		return new DeliveryResult(false, errorId, errorMessage);
	}

	public boolean isDone() {
		return done;
	}

	public String getErrorId() {
		return errorId;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
