package net.brilara.uptrust.config.infrastructure.password;

import jakarta.annotation.PostConstruct;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.uptrust.config.shared.exception.PasswordEncryptionException;
import net.brilara.uptrust.service.password.IPasswordDecoderSupplier;
import net.brilara.uptrust.service.password.IPasswordService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Service for encrypting and decrypting passwords in the config module.
 * 
 * <p>
 * Provides password encryption/decryption functionality using the application's
 * encryption key configured via {@code uptrust.pw.enc.key} property.
 * 
 * <p>
 * <strong>Usage Pattern:</strong>
 * <ul>
 * <li>Frontend sends passwords as plaintext</li>
 * <li>Backend encrypts before database persistence</li>
 * <li>Backend decrypts after database retrieval</li>
 * <li>Frontend receives plaintext passwords</li>
 * <li>Re-encrypts if password actually changed (compared to existing
 * encrypted)</li>
 * </ul>
 * 
 * <p>
 * <strong>Encryption Algorithm:</strong> AES-CBC with Base64 encoding
 * 
 * @see IPasswordService.PasswordAlgorithm
 */
@Service
public class ConfigPasswordService {
	private static final Logger logger = LoggerFactory.getLogger(ConfigPasswordService.class);
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	/**
	 * 26 + 26 + 10 + 18 = 80 symbols, about 6.3 bits each. A 16-character password gives 80^16,
	 * roughly 2^101 combinations.
	 */
	private static final String PASSWORD_CHARSET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*()-_=+[]{}";

	/**
	 * The placeholder has no default. An empty or blank value is accepted and switches encryption
	 * off (see isEncryptionEnabled).
	 */
	@Value("${uptrust.pw.enc.key}")
	private String passwordKey;

	@PostConstruct
	void logEncryptionKeyStatus() {
		if (this.passwordKey == null || this.passwordKey.isEmpty()) {
			logger.warn("ConfigPasswordService initialized WITHOUT encryption key - passwords will not be encrypted!");
		} else {
			logger.debug("ConfigPasswordService initialized with encryption key configured");
		}
	}

	/**
	 * Encodes a plaintext password using the given cipher.
	 *
	 * @param plainPassword the plaintext password to encode
	 * @param alg           the crypto cipher to use
	 * @return the encoded password
	 */
	public String encodePassword(final char[] plainPassword, IPasswordService.PasswordAlgorithm alg) throws GeneralSecurityException {
		// A null password stays null, and a null algorithm returns the characters unencrypted.
		if (plainPassword == null)
			return null;
		if (alg == null)
			return new String(plainPassword);

		// This switch has no default branch, so every PasswordAlgorithm constant must have a case
		// here.
		return switch (alg) {
		case AES_CBC -> {
			// Unlike encryptPassword, this does not check that a key is configured before using
			// it.
			yield SecurityUtil.encode(plainPassword, getPasswordKey());
		}
		case NONE -> {
			yield new String(plainPassword);
		}
		};
	}

	/**
	 * Decodes an encoded password using the given cipher.
	 *
	 * @param encodedPassword the encoded password to decode
	 * @param alg           the crypto cipher to use
	 * @return the decoded password
	 * @throws GeneralSecurityException
	 */
	public char[] decodePasswordToChars(String encodedPassword, IPasswordService.PasswordAlgorithm alg) throws GeneralSecurityException {
		if (encodedPassword == null)
			return null;
		// A null algorithm means the stored string is already plaintext.
		if (alg == null)
			return encodedPassword.toCharArray();

		return switch (alg) {
		case AES_CBC -> {
			yield SecurityUtil.decodeCharsBase64Aes(encodedPassword, getPasswordKey());
		}
		case NONE -> {
			yield encodedPassword.toCharArray();
		}
		};
	}

	/**
	 * Encrypts a plaintext password from the frontend before storing to database.
	 * 
	 * <p>
	 * If encryption key is not configured or password is null/empty, returns the
	 * input unchanged. This allows graceful degradation when encryption is not
	 * configured.
	 * 
	 * @param plaintextPassword the plaintext password from frontend, may be null or
	 *                          empty
	 * @return encrypted password as Base64 string, or original value if encryption
	 *         disabled/null
	 * @throws PasswordEncryptionException if encryption fails
	 */
	public String encryptPassword(String plaintextPassword) {
		// Only null and "" pass through. A whitespace-only password is still encrypted when a key
		// is set.
		if (!this.isEncryptionEnabled() || plaintextPassword == null || plaintextPassword.isEmpty()) {
			return plaintextPassword;
		}

		try {
			return this.encodePassword(plaintextPassword.toCharArray(), IPasswordService.PasswordAlgorithm.AES_CBC);
		} catch (final GeneralSecurityException e) {
			ConfigPasswordService.logger.error("Failed to encrypt password", e); //$NON-NLS-1$
			throw new PasswordEncryptionException("Password encryption failed", e); //$NON-NLS-1$
		}
	}

	/**
	 * Decrypts an encrypted password from the database before sending to frontend.
	 * 
	 * <p>
	 * If encryption key is not configured or password is null/empty, returns the
	 * input unchanged. This allows graceful degradation when encryption is not
	 * configured.
	 * 
	 * @param encryptedPassword the encrypted password from database (Base64 string),
	 *                          may be null or empty
	 * @return decrypted plaintext password, or original value if encryption
	 *         disabled/null
	 * @throws PasswordEncryptionException if decryption fails (wrong key or corrupted
	 *                                     data)
	 */
	public String decryptPassword(String encryptedPassword) {
		// With no key configured, a stored ciphertext is returned as is, not decoded.
		if (!this.isEncryptionEnabled() || encryptedPassword == null || encryptedPassword.isEmpty()) {
			return encryptedPassword;
		}

		try {
			char[] decrypted = this.decodePasswordToChars(encryptedPassword, IPasswordService.PasswordAlgorithm.AES_CBC);
			return new String(decrypted);
		} catch (final GeneralSecurityException e) {
			ConfigPasswordService.logger.error("Failed to decrypt password", e); //$NON-NLS-1$
			throw new PasswordEncryptionException("Password decryption failed", e); //$NON-NLS-1$
		}
	}

	/**
	 * Smart password handling: only re-encrypts if password actually changed.
	 * Compares frontend password with existing encrypted password.
	 * 
	 * @param frontendPassword the plaintext password from frontend
	 * @param existingEncryptedPassword the existing encrypted password from database
	 * @param existingPasswordCipher the existing cipher (null/empty if plaintext)
	 * @return the new encrypted password if changed, otherwise existing encrypted password
	 */
	public String encryptIfChanged(String frontendPassword, String existingEncryptedPassword, String existingPasswordCipher) {
		// If frontend sends empty/null, keep existing password
		if (frontendPassword == null || frontendPassword.trim().isEmpty()) {
			// Blank input, including whitespace-only, keeps the stored value, which may itself be
			// null. A password cannot be cleared through this method.
			ConfigPasswordService.logger.debug("Empty password received, keeping existing encrypted value");
			return existingEncryptedPassword;
		}

		// Check if existing password was encrypted (cipher is set)
		boolean isExistingEncrypted = existingPasswordCipher != null && !existingPasswordCipher.isEmpty();

		// Unchanged is detected only when the frontend sends back exactly the stored string. A
		// mismatched cipher, or a missing key (getCipherType() null), goes to the else branch.
		if (isExistingEncrypted && this.getCipherType() != null && this.getCipherType().equals(existingPasswordCipher)) {
			// Existing password is encrypted with the current cipher
			// Only re-encrypt if password actually changed
			if (frontendPassword.equals(existingEncryptedPassword)) {
				ConfigPasswordService.logger.debug("Password unchanged, keeping existing encrypted value");
				return existingEncryptedPassword;
			}
			// Password changed, encrypt new value
			ConfigPasswordService.logger.debug("New password received from frontend, encrypting");
			return this.encryptPassword(frontendPassword);
		} else {
			// Existing password is plaintext or uses another cipher, encrypt the new value
			ConfigPasswordService.logger.debug("New password received from frontend, encrypting");
			// With encryption disabled, encryptPassword returns the input, so the new value is
			// stored as plaintext.
			return this.encryptPassword(frontendPassword);
		}
	}

	/**
	 * Gets the current configured cipher type for password encryption.
	 * 
	 * @return the cipher type string, or null if encryption is not enabled
	 */
	public String getCipherType() {
		// This name is what callers store in the cipher attribute and what encryptIfChanged
		// compares against.
		return this.isEncryptionEnabled() ? IPasswordService.PasswordAlgorithm.AES_CBC.cipher() : null;
	}

	/**
	 * Checks if password encryption is enabled (is configured).
	 * 
	 * @return true if encryption is enabled, false otherwise
	 */
	public boolean isEncryptionEnabled() {
		// Trimmed, so a whitespace-only key counts as not configured.
		return this.passwordKey != null && !this.passwordKey.trim().isEmpty();
	}

	/**
	 * Generates a random password with the specified length and a set of allowed characters.
	 * The password will contain a random mix of uppercase letters, lowercase letters, digits,
	 * and common special characters.
	 * 
	 * The length must be greater than zero. Throws IllegalArgumentException if length is not positive.
	 *
	 * @param length the length of the password to generate (must be positive)
	 * @return a randomly generated password string of the specified length
	 * @throws IllegalArgumentException if length is less than or equal to zero
	 */
	public String generateRandomPassword(int length) {
		// Zero and negative lengths are rejected, not answered with an empty string.
		if (length <= 0) {
			throw new IllegalArgumentException("Password length must be positive");
		}
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// nextInt(bound) picks uniformly from all 80 symbols. Characters are drawn
			// independently, so a result is not guaranteed to contain every character class.
			int index = SECURE_RANDOM.nextInt(PASSWORD_CHARSET.length());
			sb.append(PASSWORD_CHARSET.charAt(index));
		}
		return sb.toString();
	}
	
	/**
	 * Protected so a subclass can supply the key from another source.
	 */
	protected String getPasswordKey() {
		return this.passwordKey;
	}

	public IPasswordService.PasswordAlgorithm toAlgorithm(String strAlg) throws NoSuchAlgorithmException {
		return IPasswordService.PasswordAlgorithm.fromCipher(strAlg);
	}

	// Supplies decoders that resolve the cipher name to an algorithm
	public IPasswordDecoderSupplier createDecoderSupplier() {
		// The algorithm name is resolved once, when the decoder is created, so an unknown name
		// fails there and not per password. Decoding does not check isEncryptionEnabled.
		return algorithm -> {
			IPasswordService.PasswordAlgorithm alg = this.toAlgorithm(algorithm);
			return encodedString -> this.decodePasswordToChars(encodedString, alg);
		};
	}
}
