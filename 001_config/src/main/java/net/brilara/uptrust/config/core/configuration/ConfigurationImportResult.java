/*
 * Carries the key-source file references stored before an import and those just imported.
 */
package net.brilara.uptrust.config.core.configuration;

import java.util.Set;

public record ConfigurationImportResult(Set<String> previousKeySourceFileReferences,
		Set<String> importedKeySourceFileReferences) {
}
