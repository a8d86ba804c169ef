// Stand-in for the mail-crypto library's decryptor interface, written from the project's calls.
package net.brilara.cryptography.mail.decrypt;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;

import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.mail.IKeyProvider;

/**
 * Decrypts a message in place.
 *
 * @param <T> the type of the private key
 * @param <U> the type of the id the private key is looked up by
 */
public interface IMailDecryptor<T extends ISecretCryptographyKey<?>, U> {

	boolean isEncrypted(MimeMessage msg) throws IOException, MessagingException;

	/**
	 * Replaces the content of the message with the decrypted content. Throws when no key decrypts
	 * the message; the message then starts with "Found no valid private key".
	 */
	void decryptMessage(MimeMessage msg, IKeyProvider<U, T> keyProvider) throws IOException, MessagingException;

}
