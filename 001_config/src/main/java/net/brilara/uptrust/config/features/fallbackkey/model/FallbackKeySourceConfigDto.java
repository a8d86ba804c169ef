/*
 * Holds a fallback key source's file path and password, both as a JPA row and as XML. The password
 * sits in two columns, its value and an optional cipher. The XML getter and setter fold these into
 * and out of one password element through PasswordDto, and toString masks the value.
 */
package net.brilara.uptrust.config.features.fallbackkey.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.brilara.uptrust.config.infrastructure.model.PasswordDto;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "CONFIG_FALLBACK_KEY_SOURCE_CONFIG")
@Builder
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class FallbackKeySourceConfigDto {

    /**
     * JPA generates this UUID when the row is persisted, and it is kept out of serialized output.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    @JsonIgnore
    private String uuid;

    @JacksonXmlProperty(localName = "file")
    private String file;

    @Column(name = "password", length = 1024)
    private String password;

    /**
     * This field is hidden here so that the cipher appears only inside the password element built
     * below.
     */
    @JsonIgnore
    @Column(name = "password_cipher")
    private String passwordCipher;

    // XML-specific getter/setter methods
    @JacksonXmlProperty(localName = "password")
    public PasswordDto getPasswordForXml() {
        // A null result means no password element, since NON_EMPTY drops nulls.
        if (password == null) {
            return null;
        }
        // When a cipher is recorded, the value is written as encrypted with that cipher; otherwise
        // it is written as plaintext.
        return passwordCipher != null
                ? PasswordDto.encrypted(password, passwordCipher)
                : PasswordDto.plaintext(password);
    }

    @JacksonXmlProperty(localName = "password")
    public void setPasswordForXml(PasswordDto passwordDto) {
        // A missing element leaves both fields unchanged; otherwise value and cipher are
        // overwritten together.
        if (passwordDto != null) {
            this.password = passwordDto.getValue();
            this.passwordCipher = passwordDto.getCipher();
        }
    }

    @Override
    public String toString() {
        // This replaces Lombok's toString so that a non-empty password prints as asterisks, while
        // a null or empty one prints as it is.
        return "FallbackKeySourceConfigDto(uuid=" + uuid + ", file=" + file + ", password="
                + (password != null && !password.isEmpty() ? "********" : password) + ")";
    }
}
