// Stand-in for the mail-crypto library: the cryptography a key or a message uses.
package net.brilara.cryptography.enums;

public enum ECryptographyType {
	NONE, PGP, SMIME
}
