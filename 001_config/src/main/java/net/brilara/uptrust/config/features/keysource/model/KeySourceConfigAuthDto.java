package net.brilara.uptrust.config.features.keysource.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.brilara.uptrust.config.infrastructure.model.PasswordDto;

/**
 * Authentication of a key source (LDAP bind): {@code <auth><type/><user/><password cipher=""/></auth>}.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Entity
@Table(name = "CONFIG_KEY_SOURCE_CONFIG_AUTH")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class KeySourceConfigAuthDto {

	@Id
	@GeneratedValue(strategy = GenerationType.UUID)
	@JsonIgnore
	private String uuid;

	@JacksonXmlProperty(localName = "type")
	@Enumerated(EnumType.STRING)
	private AuthType type;

	/**
	 * USER is a reserved word on Derby, so the column has another name.
	 */
	@JacksonXmlProperty(localName = "user")
	@Column(name = "auth_user")
	private String user;

	@Column(name = "password", length = 1024)
	private String password;

	/**
	 * The cipher reaches XML only inside the password element built by getPasswordForXml.
	 */
	@JsonIgnore
	@Column(name = "password_cipher")
	private String passwordCipher;

	@JacksonXmlProperty(localName = "password")
	public PasswordDto getPasswordForXml() {
		if (password == null) {
			return null;
		}
		return passwordCipher != null ? PasswordDto.encrypted(password, passwordCipher) : PasswordDto.plaintext(password);
	}

	@JacksonXmlProperty(localName = "password")
	public void setPasswordForXml(PasswordDto passwordDto) {
		if (passwordDto != null) {
			this.password = passwordDto.getValue();
			this.passwordCipher = passwordDto.getCipher();
		}
	}

	@Override
	public String toString() {
		// A non-empty password is masked, as in KeySourceConfigDto.
		return "KeySourceConfigAuthDto(uuid=" + uuid + ", type=" + type + ", user=" + user + ", password="
				+ ((password != null && !password.isEmpty()) ? "********" : password) + ")";
	}

	/**
	 * Lower-case because the name is handed on as is to the gateway's LDAP factory.
	 */
	public enum AuthType {
		none, simple
	}
}
