/*
 * Defaults for outgoing mail: S/MIME is the preferred protection, and the protection failure
 * behaviour is CONTINUE.
 */
package net.brilara.uptrust.service.config.defaults;

import net.brilara.uptrust.service.cryptography.config.CryptographyServiceConfiguration;
import net.brilara.uptrust.service.cryptography.config.EProtectionFailureBehaviour;

public final class OutgoingMailDefaults {
	public static final CryptographyServiceConfiguration.ECryptographyUsage PROTECTION = CryptographyServiceConfiguration.ECryptographyUsage.SMIME_PREFERRED;
	public static final EProtectionFailureBehaviour PROTECTION_FAILURE_BEHAVIOUR = EProtectionFailureBehaviour.CONTINUE;
	/**
	 * HTML paragraph used as the failure notification text. Its wording tells the recipient that
	 * the message was discarded.
	 */
	public static final String FAILURE_NOTIFICATION_TEXT = "<p>Your message could not get protected properly. For security reasons, your message has been discarded and you are getting this failure notification instead. Please reach out to the sender for further information.</p>";
	
	/**
	 * Do not instantiate.
	 */
	private OutgoingMailDefaults() {}
}
