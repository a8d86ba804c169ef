// Stand-in for the mail-crypto library: which halves of a key pair a key source holds.
package net.brilara.cryptography.enums;

public enum EConfidentiality {
	PUBLIC, PRIVATE, BOTH, UNDEFINED;

	/**
	 * A value supports itself; BOTH supports PUBLIC and PRIVATE as well; UNDEFINED supports nothing.
	 */
	public boolean supportsConfidentiality(final EConfidentiality expected) {
		if (this == UNDEFINED || expected == null) {
			return false;
		}
		return this == expected || this == BOTH;
	}
}
