/*
 * JPA entity and Jackson JSON/XML mapping for one key source configuration: a keystore file or URL
 * with its type and password, or LDAP lookup settings with optional auth and environment entries.
 * The same fields are stored in the CONFIG_KEY_SOURCE_CONFIG table and serialized, with some
 * hidden from JSON or limited to an internal view. For XML, the password and host URL go through
 * derived accessors: the password is paired with its cipher in a PasswordDto, and the host URL is
 * assembled from the split LDAP fields when a host is set.
 */
package net.brilara.uptrust.config.features.keysource.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.brilara.uptrust.config.features.general.model.Views;
import net.brilara.uptrust.config.features.keysource.model.serializer.KeySourceConfigEnvWrapperDtoDeserializer;
import net.brilara.uptrust.config.features.keysource.model.serializer.KeySourceConfigEnvWrapperDtoSerializer;
import net.brilara.uptrust.config.infrastructure.model.PasswordDto;

import org.springframework.web.multipart.MultipartFile;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Entity
@Table(name = "CONFIG_KEY_SOURCE_CONFIG")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class KeySourceConfigDto {
	
	/**
	 * Generated by JPA as a UUID and ignored by Jackson, so it never appears in serialized output.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.UUID)
	@JsonIgnore
	private String uuid;

	@JacksonXmlProperty(localName = "file")
    private String file;

	/**
	 * Transient and ignored by Jackson, so the upload is neither persisted nor serialized and
	 * exists only on this object in memory.
	 */
	@Transient
	@JsonIgnore
    private MultipartFile fileUpload;
	
	@JacksonXmlProperty(localName = "url")
    private String url;
    
	@JacksonXmlProperty(localName = "type")
    private KeySourceConfigKeystoreType type;
    
	@Column(name = "password", length = 1024)
	private String password;
	
	/**
	 * Hidden from JSON; in XML it travels only inside the PasswordDto built by getPasswordForXml.
	 */
	@JsonIgnore
    @Column(name = "password_cipher")
	private String passwordCipher;

	@JacksonXmlProperty(localName = "encodeSearchParam")
    private boolean encodeSearchParam;
	@JacksonXmlProperty(localName = "timeout")
    private Integer timeout;
	/** Für (LDAP) Host-URL */
	@JsonView(Views.Internal.class)
	@Column(name = "ldap_host")
	private String ldapHost;
	/** Für (LDAP) Host-URL */
	@JsonView(Views.Internal.class)
	@Column(name = "ldap_ssl")
	private Boolean ldapSsl;
	/** Für (LDAP) Host-URL */
	@JsonView(Views.Internal.class)
	@Column(name = "ldap_port")
	private Integer ldapPort;
	/** Für (LDAP) Host-URL */
	@JsonIgnore
    @Column(name = "host_url")
    private String hostURL;
	@JacksonXmlProperty(localName = "baseDN")
    private String baseDN;
	@JacksonXmlProperty(localName = "emailAttribute")
    private String emailAttribute;
	@JacksonXmlProperty(localName = "filter")
    private String filter;
	@JacksonXmlProperty(localName = "disableTrustCheck")
    private boolean disableTrustCheck;
	/**
	 * Cascaded with orphan removal, so replacing or clearing auth also deletes the old auth row.
	 */
	@JacksonXmlProperty(localName = "auth")
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    private KeySourceConfigAuthDto auth;
	/**
	 * Without wrapping, each env entry is written directly under the parent element rather than
	 * inside a list element.
	 */
	@JacksonXmlElementWrapper(useWrapping = false)
	@JsonDeserialize(using = KeySourceConfigEnvWrapperDtoDeserializer.class)
	@JsonSerialize(using = KeySourceConfigEnvWrapperDtoSerializer.class)
	// orphanRemoval: Verwaiste Umgebungen werden aus der Datenbank gelöscht
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    private List<KeySourceConfigEnvDto> env;
	
    // Liefert den Originaldateinamen ohne Pfad und ohne angehängten 13-stelligen Zeitstempel
	@JsonProperty(value = "originalFileName", access = JsonProperty.Access.READ_ONLY)
	public String getOriginalFileName() {
		// A null or blank file gives null rather than an empty name.
		if (file != null && !file.trim().isEmpty()) {
			String filename = file.substring(file.lastIndexOf('/') + 1);
			// Only a 13-digit suffix right before the extension or end is removed, e.g.
			// "keys/store_1234567890123.p12" gives "store.p12" and "store_1234567890123" gives
			// "store".
			return filename.replaceFirst("_\\d{13}(\\.[^.]+)?$", "$1");
        } else {
            return null;
        }
    }

    // Passwort samt Cipher als PasswordDto für die XML-Ausgabe
    @JacksonXmlProperty(localName = "password")
    public PasswordDto getPasswordForXml() {
        // A null password yields no password element at all.
        if (password == null) {
        	return null; // DTO darf null sein
        }
        // A set cipher marks the value as encrypted; otherwise it is written as plaintext.
        return passwordCipher != null ? PasswordDto.encrypted(password, passwordCipher) : PasswordDto.plaintext(password);
    }

    @JacksonXmlProperty(localName = "password")
    public void setPasswordForXml(PasswordDto passwordDto) {
        // A null DTO leaves both fields as they are; otherwise both are overwritten, so a
        // plaintext DTO clears an earlier cipher.
        if (passwordDto != null) {
        	this.password = passwordDto.getValue();
        	this.passwordCipher = passwordDto.getCipher(); 
        }
    }

    // Baut die Host-URL aus ldapHost/ldapSsl/ldapPort, sonst wird hostURL geliefert
	@JacksonXmlProperty(localName = "hostURL")
	public String getHostURLForXml() {
		if (ldapHost != null && !ldapHost.trim().isEmpty()) {
			// A missing ldapSsl is treated as false, giving the ldap scheme.
			boolean ssl = ldapSsl != null ? ldapSsl : false;
			String scheme = ssl ? "ldaps://" : "ldap://";
			String normalizedHost = ldapHost.trim();
			String urlHost = normalizedHost.contains(":")
					&& (!normalizedHost.startsWith("[") || !normalizedHost.endsWith("]"))
							? "[" + normalizedHost + "]"
							: normalizedHost;
			if (ldapPort != null) {
				return scheme + urlHost + ":" + ldapPort;
			} else {
				return scheme + urlHost;
			}
		} else {
			// The stored hostURL is used only when no ldapHost is set, so a value read from XML is
			// shadowed by the split fields once they exist.
			return hostURL;
		}
	}

    @JacksonXmlProperty(localName = "hostURL")
    public void setHostURLForXml(String hostURL) {
    	this.hostURL = hostURL;
    }
	
	@Override
	public String toString() {
		// The password is masked when non-empty, and passwordCipher and fileUpload are left out.
		return "KeySourceConfigDto(" + 
				"uuid="+uuid+", "+ 
				"file="+file+", "+ 
				"url="+url+", "+ 
				"type="+type+", "+ 
				"password="+((password != null && !password.isEmpty()) ? "********" : password)+", "+
				"encodeSearchParam="+encodeSearchParam+", "+ 
				"timeout="+timeout+", "+ 
				"ldapHost="+ldapHost+", "+ 
				"ldapSsl="+ldapSsl+", "+ 
				"ldapPort="+ldapPort+", "+ 
				"hostURL="+hostURL+", "+ 
				"baseDN="+baseDN+", "+ 
				"emailAttribute="+emailAttribute+", "+ 
				"filter="+filter+", "+ 
				"disableTrustCheck="+disableTrustCheck+", "+ 
				"auth="+auth+", "+ 
				"env="+env+
		")";
	}
	
	/**
	 * Keystore formats the file or URL may hold; stored and serialized by constant name.
	 */
	public enum KeySourceConfigKeystoreType {
		PKCS7, PKCS12, BKS
	}

}
