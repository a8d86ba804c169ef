package net.brilara.uptrust.service.cryptography.config;

/**
 * Definition of different behaviours when a failure protecting a message is
 * encountered.
 * 
 */
public enum EProtectionFailureBehaviour {

	/**
	 * Never aborts a delivery. Only logs the failure
	 */
	CONTINUE,

	/**
	 * Does not abort the delivery but creates a notification message to notify the
	 * sender.
	 */
	NOTIFY,

	/**
	 * Aborts the delivery process immediately.
	 */
	ABORT;

}
