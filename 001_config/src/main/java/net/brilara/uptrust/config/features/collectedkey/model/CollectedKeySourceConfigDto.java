/*
 * Persisted, XML-mapped holder of one optional file setting for collected keys. The generated UUID
 * is only the database key and is hidden from JSON and XML.
 */
package net.brilara.uptrust.config.features.collectedkey.model;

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

/**
 * Where the gateway stores collected keys; without a file it uses ./keystores/collected/.
 */
@Entity
@Table(name = "CONFIG_COLLECTED_KEY_SOURCE_CONFIG")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CollectedKeySourceConfigDto {

	@Id
	@GeneratedValue(strategy = GenerationType.UUID)
	@JsonIgnore
	private String uuid;

	@JacksonXmlProperty(localName = "file")
	private String file;
}
