// Stand-in for the mail-crypto library's validator interface, written from the project's calls.
package net.brilara.cryptography.mail.validate;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.Set;

import net.brilara.cryptography.enums.EValidationType;

/**
 * Checks the signature of a message.
 *
 * @param <T> the type of the key a signature is checked with
 */
public interface IMailValidator<T> {

	boolean isSigned(MimeMessage msg) throws IOException, MessagingException;

	/** The validations this validator can prove, as an EnumSet. */
	Set<EValidationType> getValidationCapability() throws IOException, MessagingException;

	/** The validations proven for the message, as an EnumSet. */
	Set<EValidationType> validate(MimeMessage msg) throws IOException, MessagingException;

}
