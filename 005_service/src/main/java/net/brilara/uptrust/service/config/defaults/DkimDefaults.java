/*
 * DKIM defaults: the Authentication-Results header name, and DKIM header removal turned on.
 */
package net.brilara.uptrust.service.config.defaults;

public final class DkimDefaults {
	public static final String DKIM_RESULT_MSG_HEADER = "Authentication-Results";
	public static final boolean REMOVE_DKIM_HEADER = true;
	
	/**
	 * Do not instantiate.
	 */
	private DkimDefaults() {}
}
