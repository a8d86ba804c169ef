/*
 * A JPA entity that is also the Jackson XML binding for one collected key source: a cryptography
 * kind and one owned config record. Jackson reads it through the Lombok builder rather than
 * setters, so each XML element is matched to a builder method of the same name as the field.
 */
package net.brilara.uptrust.config.features.collectedkey.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.brilara.uptrust.config.features.keysource.model.KeySourceDto;

@Entity
@Table(name = "CONFIG_COLLECTED_KEY_SOURCE")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonDeserialize(builder = CollectedKeySourceDto.CollectedKeySourceDtoBuilder.class)
public class CollectedKeySourceDto {
	/**
	 * The persistence provider generates this id as a UUID string. It is ignored by Jackson, so it
	 * is neither read from nor written to XML.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.UUID)
	@JsonIgnore
	private String uuid;

	@JacksonXmlProperty(localName = "cryptography")
	@Enumerated(EnumType.STRING)
	private KeySourceDto.KeySourceCryptography cryptography;

	/**
	 * Saving or deleting this row cascades to its config. Because of orphanRemoval, setting
	 * another config object deletes the old one. The CONFIG_ID foreign key sits in this entity's
	 * table.
	 */
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "CONFIG_ID")
	@JacksonXmlProperty(localName = "config")
	private CollectedKeySourceConfigDto config;

	/**
	 * Lombok fills this empty class; the empty prefix lets Jackson call methods like
	 * cryptography(...) directly.
	 */
	@JsonPOJOBuilder(withPrefix = "")
	public static class CollectedKeySourceDtoBuilder {
	}
}
