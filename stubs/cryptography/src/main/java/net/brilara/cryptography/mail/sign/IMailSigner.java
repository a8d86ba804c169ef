// Stand-in for the mail-crypto library's signer interface, written from the project's calls.
package net.brilara.cryptography.mail.sign;

import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.key.ISecretCryptographyKey;

/**
 * Signs a message in place.
 *
 * @param <T> the type of the signing key
 * @param <R> the type of the result
 */
public interface IMailSigner<T extends ISecretCryptographyKey<?>, R extends ISigningResult> {

	/** Failures are reported through the result, never thrown. */
	R sign(MimeMessage msg, T key);

}
