// Stand-in for the mail-crypto library's encryptor interface, written from the project's calls.
package net.brilara.cryptography.mail.encrypt;

import jakarta.mail.internet.MimeMessage;

import java.util.Collection;

import net.brilara.cryptography.key.IPublicCryptographyKey;

/**
 * Encrypts a message in place for all given keys.
 *
 * @param <T> the type of the recipients' keys
 * @param <R> the type of the result
 */
public interface IMailEncryptor<T extends IPublicCryptographyKey<?>, R extends IEncryptionResult> {

	/** Failures are reported through the result, never thrown. */
	R encryptMessage(MimeMessage msg, Collection<T> keys);

}
