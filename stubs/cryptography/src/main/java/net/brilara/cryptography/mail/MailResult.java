// Stand-in for the mail-crypto library: the outcome of one encryption or signing.
package net.brilara.cryptography.mail;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.mail.encrypt.IEncryptionResult;
import net.brilara.cryptography.mail.sign.ISigningResult;

public final class MailResult implements IEncryptionResult, ISigningResult {
	private final ECryptographyType cryptography;
	private final Exception exception;

	public MailResult(final ECryptographyType cryptography, final Exception exception) {
		this.cryptography = cryptography;
		this.exception = exception;
	}

	@Override
	public ECryptographyType getCryptography() {
		return cryptography;
	}

	@Override
	public Exception getException() {
		return exception;
	}

	@Override
	public String toString() {
		return cryptography + (exception == null ? "" : ", " + exception);
	}
}
