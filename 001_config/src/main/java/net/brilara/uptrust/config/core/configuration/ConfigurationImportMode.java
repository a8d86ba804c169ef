/*
 * Selects how strictly an import treats a missing uptrust.xml and incomplete mail settings.
 */
package net.brilara.uptrust.config.core.configuration;

public enum ConfigurationImportMode {
	STARTUP,
	DISCARD
}
