/*
 * Default flags for incoming mail: trust checking and server-side protection handling on,
 * on-access encryption off.
 */
package net.brilara.uptrust.service.config.defaults;

public final class IncomingMailDefaults {
	public static final boolean CHECK_TRUST = true;
    public static final boolean SERVER_SIDE_PROTECTION_HANDLING = true;
    public static final boolean ON_ACCESS_ENCRYPTION = false;
	
	/**
	 * Do not instantiate.
	 */
	private IncomingMailDefaults() {}
}
