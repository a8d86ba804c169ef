/*
 * Declares how passwords are encoded and decoded under a PasswordAlgorithm, which the nested enum
 * resolves from a name. The String encodePassword overload converts to chars and delegates, and
 * decodePasswordToString wraps decodePasswordToChars, so an implementation supplies only the
 * char[] encoder and the char decoder.
 */
package net.brilara.uptrust.service.password;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

public interface IPasswordService {

	public static enum PasswordAlgorithm {
		NONE("none"), AES_CBC("aes-cbc");

		private final String cipher;

		private PasswordAlgorithm(final String cipher) {
			this.cipher = cipher;
		}

		public String cipher() {
			return cipher;
		}

		/**
		 * Matches either the cipher label or the constant name, ignoring case, so "aes-cbc",
		 * "AES_CBC" and "Aes_Cbc" all give AES_CBC. Null gives NONE, and any other text throws
		 * NoSuchAlgorithmException.
		 */
		public static PasswordAlgorithm fromCipher(String cipher) throws NoSuchAlgorithmException {
			if (cipher == null) {
				return PasswordAlgorithm.NONE;
			}

			for (PasswordAlgorithm algorithm : PasswordAlgorithm.values()) {
				if (algorithm.cipher.equalsIgnoreCase(cipher) || algorithm.name().equalsIgnoreCase(cipher)) {
					return algorithm;
				}
			}

			throw new NoSuchAlgorithmException("Algorithm \"" + cipher + "\" is unknown.");
		}
	}

	public default String encodePassword(String value, PasswordAlgorithm algorithm) throws GeneralSecurityException {
		return encodePassword(value == null ? null : value.toCharArray(), algorithm);
	}

	public String encodePassword(char[] value, PasswordAlgorithm algorithm) throws GeneralSecurityException;

	public default String decodePasswordToString(String value, PasswordAlgorithm algorithm) throws GeneralSecurityException {
		char[] decoded = decodePasswordToChars(value, algorithm);
		return decoded == null ? null : new String(decoded);
	}

	public char[] decodePasswordToChars(String value, PasswordAlgorithm algorithm) throws GeneralSecurityException;
}
