package net.brilara.uptrust.config.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO for password elements with optional cipher attribute.
 * 
 * <p>
 * Represents password fields in UpTrust XML configuration: {@code .sPwd},
 * {@code .sPwdIntern}, {@code .smtpserver.sPassword}, and
 * {@code .imapserver.sPassword}.
 * 
 * <p>
 * Passwords are stored encrypted in the database but sent plaintext to the
 * frontend. Cipher is NULL/empty for plaintext, contains algorithm for
 * encrypted values.
 * 
 * <p>
 * <strong>XML Format Examples:</strong>
 * <ul>
 * <li>Plaintext: {@code <sPwd>mypass</sPwd>} → value="mypass", cipher=null</li>
 * <li>Encrypted:
 * {@code <sPwd cipher="...">enc...</sPwd>} → value="enc...",
 * cipher set to the algorithm name</li>
 * </ul>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PasswordDto {
	/**
	 * Cipher algorithm. NULL for plaintext (no encryption), contains algorithm name
	 * for encrypted passwords.
	 */
	@JacksonXmlProperty(isAttribute = true, localName = "cipher")
	private String cipher;

	/**
	 * Password value. For plaintext: the actual password (e.g., "mypass123"). For
	 * encrypted: Base64-encoded ciphertext (e.g., "enc+abc123...").
	 */
	@JacksonXmlText
	private String value;

	/**
	 * Creates a plaintext password (no encryption).
	 * 
	 * @param value the plaintext password
	 * @return PasswordDto with cipher=null
	 */
	public static PasswordDto plaintext(String value) {
		// With cipher null, isEncrypted() is false and the value is written as plain XML text.
		return PasswordDto.builder().value(value).cipher(null).build();
	}

	/**
	 * Creates an encrypted password.
	 * 
	 * @param value  the Base64-encoded ciphertext
	 * @param cipher the cipher algorithm
	 * @return PasswordDto with populated cipher and value
	 */
	public static PasswordDto encrypted(String value, String cipher) {
		// Passing a null or empty cipher still produces a DTO that isEncrypted() reports as
		// plaintext.
		return PasswordDto.builder().value(value).cipher(cipher).build();
	}

	/**
	 * Checks if this password is encrypted.
	 * 
	 * @return true if cipher is specified and not empty
	 */
	@JsonIgnore
	public boolean isEncrypted() {
		// Null and "" both mean plaintext. A whitespace-only cipher counts as encrypted because it
		// is not trimmed. @JsonIgnore keeps this getter out of serialized output.
		return this.cipher != null && !this.cipher.isEmpty();
	}
}
