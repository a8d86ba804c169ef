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
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.extern.jackson.Jacksonized;

/**
 * Entity representing validation configuration
 */
@Entity
@Table(name = "CONFIG_VALIDATION")
@Builder
@Jacksonized
@EqualsAndHashCode
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValidationDto {

	/**
	 * Internal UUID for JPA
	 * Hidden from all external representations
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.UUID)
	@JsonIgnore
	private String uuid;

	/**
	 * Optional
	 */
	@lombok.Builder.Default
	@JacksonXmlProperty(localName = "pgpCheckInline")
	private boolean pgpCheckInline = false;
}
