// Stand-in for the mail-crypto library: the kind of place a key comes from.
package net.brilara.cryptography.enums;

public enum EKeySource {
	KEYSTORE, KEYSERVER, STANDARD_LDAP, UNKNOWN
}
