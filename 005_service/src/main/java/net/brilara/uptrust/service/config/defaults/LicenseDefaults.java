/*
 * Default license3j input/output format for licenses: BASE64.
 */
package net.brilara.uptrust.service.config.defaults;

import javax0.license3j.io.IOFormat;

public final class LicenseDefaults {
	public static final IOFormat FORMAT = IOFormat.BASE64;
	
	/**
	 * Do not instantiate.
	 */
	private LicenseDefaults() {}
}
