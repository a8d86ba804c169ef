// Stand-in for the mail-crypto library's encryption result, written from the project's calls.
package net.brilara.cryptography.mail.encrypt;

import net.brilara.cryptography.enums.ECryptographyType;

public interface IEncryptionResult {

	/** The cryptography the message was encrypted with, NONE if it was left as it was. */
	ECryptographyType getCryptography();

	/** The failure, or null. */
	Exception getException();

}
