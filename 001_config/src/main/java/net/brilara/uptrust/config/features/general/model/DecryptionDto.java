/*
 * Persisted decryption settings mapped to XML elements. Jackson deserializes through the Lombok
 * builder (@Jacksonized), while JPA uses the no-args constructor, so builder defaults decide the
 * value of any element missing from input.
 */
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

import net.brilara.uptrust.service.config.defaults.DecryptionDefaults;

/**
 * Entity representing decryption configuration
 */
@Entity
@Table(name = "CONFIG_DECRYPTION")
@Builder
@Jacksonized
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DecryptionDto {

	@Id
	@GeneratedValue(strategy = GenerationType.UUID)
	@JsonIgnore
	private String uuid;

	@lombok.Builder.Default
	@JacksonXmlProperty(localName = "pgpCheckInline")
	private boolean pgpCheckInline = DecryptionDefaults.PGP_CHECK_INLINE;

	/**
	 * Required (and compiled) by GeneralValidator while pgpCheckInline is on.
	 */
	@JacksonXmlProperty(localName = "pgpBinaryRegex")
	private String pgpBinaryRegex;
}
