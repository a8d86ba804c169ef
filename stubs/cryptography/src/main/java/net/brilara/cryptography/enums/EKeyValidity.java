// Stand-in for the mail-crypto library: the state of a key. A lower ordinal is the better state.
package net.brilara.cryptography.enums;

public enum EKeyValidity {
	VALID, INVALID, NOT_FOUND, ERROR
}
