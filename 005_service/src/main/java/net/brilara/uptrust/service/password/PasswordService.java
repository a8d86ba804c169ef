/*
 * Encodes and decodes passwords either as plain text or with AES-CBC through SecurityUtil, using
 * one key taken from the UPTRUST_PW_ENC_KEY environment variable. The same instance serves as
 * IPasswordService and as encoder and decoder supplier: getEncoder and getDecoder return lambdas
 * that call back into encodePassword and decodePasswordToChars with the chosen algorithm.
 */
package net.brilara.uptrust.service.password;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import net.brilara.cryptography.util.SecurityUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordService
implements IPasswordService, IPasswordEncoderSupplier, IPasswordDecoderSupplier {

	private static final Logger logger = LoggerFactory.getLogger(PasswordService.class);
	private static final String PASSWORD_ENCRYPTION_KEY_ENV = "UPTRUST_PW_ENC_KEY";
	/**
	 * Read once when the class loads, so later changes to the environment are not seen; subclasses
	 * can supply another key by overriding getPasswordKey.
	 */
	private static final String PASSWORD_KEY = System.getenv(PASSWORD_ENCRYPTION_KEY_ENV);

	static {
		// Only the key length is logged here, not its characters.
		if (PASSWORD_KEY != null && !PASSWORD_KEY.isEmpty()) {
			logger.debug("PasswordService initialized with encryption key ({} chars)", PASSWORD_KEY.length());
		} else {
			logger.warn("PasswordService initialized WITHOUT encryption key - passwords will not be decrypted!");
		}
	}

	@Override
	public String encodePassword(final char[] value, final PasswordAlgorithm algorithm) throws GeneralSecurityException {
		if (value == null) {
			return null;
		}

		// A null algorithm is handled like NONE, returning the characters unchanged as a String.
		return switch (algorithm) {
		case null -> new String(value);
		case NONE -> new String(value);
		case AES_CBC -> SecurityUtil.encode(value, getPasswordKey());
		};
	}

	@Override
	public char[] decodePasswordToChars(final String value, final PasswordAlgorithm algorithm) throws GeneralSecurityException {
		if (value == null) {
			return null;
		}

		// Mirrors encodePassword: null and NONE return the stored text as characters, AES_CBC
		// decrypts with the same key.
		return switch (algorithm) {
		case null -> value.toCharArray();
		case NONE -> value.toCharArray();
		case AES_CBC -> SecurityUtil.decodeCharsBase64Aes(value, getPasswordKey());
		};
	}

	protected String getPasswordKey() {
		return PASSWORD_KEY;
	}

	protected PasswordAlgorithm toAlgorithm(final String strAlg) throws NoSuchAlgorithmException {
		return PasswordAlgorithm.fromCipher(strAlg);
	}

	@Override
	public IPasswordEncoder getEncoder(final String algorithm) throws NoSuchAlgorithmException {
		// The name is resolved on each call of the returned encoder, so an unknown name throws
		// NoSuchAlgorithmException from encode, not from getEncoder.
		return val -> encodePassword(val, toAlgorithm(algorithm));
	}

	/**
	 * A null algorithm falls back to NONE, so the encoder returns plain text.
	 */
	public IPasswordEncoder getEncoder(final PasswordAlgorithm algorithm) {
		return algorithm == null
				? val -> encodePassword(val, PasswordAlgorithm.NONE)
				: val -> encodePassword(val, algorithm);
	}

	@Override
	public IPasswordDecoder getDecoder(final String algorithm) throws NoSuchAlgorithmException {
		// As with getEncoder, an unknown name fails only when the decoder is used.
		return val -> decodePasswordToChars(val, toAlgorithm(algorithm));
	}

	public IPasswordDecoder getDecoder(final PasswordAlgorithm algorithm) {
		return algorithm == null
				? val -> decodePasswordToChars(val, PasswordAlgorithm.NONE)
				: val -> decodePasswordToChars(val, algorithm);
	}
}
