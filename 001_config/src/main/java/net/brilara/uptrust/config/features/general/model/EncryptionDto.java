package net.brilara.uptrust.config.features.general.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.jackson.Jacksonized;

/**
 * Entity representing encryption configuration. Unset values are left out of the XML, so the
 * gateway uses its own defaults (see EncryptionDefaults).
 */
@Entity
@Table(name = "CONFIG_ENCRYPTION")
@Builder
@Jacksonized
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EncryptionDto {

	@Id
	@GeneratedValue(strategy = GenerationType.UUID)
	@JsonIgnore
	private String uuid;

	/**
	 * PGP symmetric key algorithm tag; the gateway uses -1 (its default choice) when absent.
	 */
	@JacksonXmlProperty(localName = "pgpSymmetricKeyAlgorithm")
	private Integer pgpSymmetricKeyAlgorithm;

	/**
	 * OID of the S/MIME content encryption algorithm.
	 */
	@JacksonXmlProperty(localName = "smimeSymmetricKeyAlgorithm")
	private String smimeSymmetricKeyAlgorithm;

	@JacksonXmlProperty(localName = "smimeSymmetricKeySize")
	private Integer smimeSymmetricKeySize;
}
