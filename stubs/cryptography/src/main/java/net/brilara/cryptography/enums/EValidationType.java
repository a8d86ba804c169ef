// Stand-in for the mail-crypto library: what a signature validation could prove.
package net.brilara.cryptography.enums;

public enum EValidationType {
	/** The signer's key or certificate was available. */
	CAN_VALIDATE,
	/** The signature matches the content. */
	SIGNATURE,
	/** The signer is trusted (e.g. a valid PKIX chain). */
	TRUST
}
