/*
 * Default LDAP attribute name for email addresses: "mail".
 */
package net.brilara.uptrust.service.config.defaults;

public final class LdapDefaults {
	public static final String EMAIL_ATTRIBUTE = "mail";
	
	/**
	 * Do not instantiate.
	 */
	private LdapDefaults() {}
}
