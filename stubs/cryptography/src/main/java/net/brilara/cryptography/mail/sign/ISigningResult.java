// Stand-in for the mail-crypto library's signing result, written from the project's calls.
package net.brilara.cryptography.mail.sign;

import net.brilara.cryptography.enums.ECryptographyType;

public interface ISigningResult {

	/** The cryptography the message was signed with, NONE if it was left as it was. */
	ECryptographyType getCryptography();

	/** The failure, or null. */
	Exception getException();

}
