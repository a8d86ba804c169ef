/*
 * Cryptographic methods a delivery request can name, strict or preferred.
 */
package net.brilara.uptrust.plugin.delivery;

public enum ECryptoMethod {
	SMIME,
	PGP,
	SMIME_PREFERRED,
	PGP_PREFERRED;
}
