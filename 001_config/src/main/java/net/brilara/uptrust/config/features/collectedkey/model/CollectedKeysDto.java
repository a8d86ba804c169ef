/*
 * A JPA entity and XML binding for a set of collected key sources, stored as child rows that point
 * back to it. It is built by Jackson through the Lombok builder, and persisting or deleting it
 * carries through to every source in the list.
 */
package net.brilara.uptrust.config.features.collectedkey.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "CONFIG_COLLECTED_KEYS")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonDeserialize(builder = CollectedKeysDto.CollectedKeysDtoBuilder.class)
public class CollectedKeysDto {
	/**
	 * This id is generated as a UUID on persist and hidden from JSON/XML, so imported documents
	 * cannot set it.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.UUID)
	@JsonIgnore
	private String uuid;

	/**
	 * The COLLECTED_KEYS_ID join column lives in the child table, and there is no back-reference
	 * field on the child. The list loads eagerly with the parent. Removing an element from the
	 * list deletes that source row.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	@JoinColumn(name = "COLLECTED_KEYS_ID")
	@JacksonXmlElementWrapper(useWrapping = false)
	@JacksonXmlProperty(localName = "keysource")
	private List<CollectedKeySourceDto> keysources;

	/**
	 * This is completed by Lombok, and the empty prefix matches builder methods to element names.
	 */
	@JsonPOJOBuilder(withPrefix = "")
	public static class CollectedKeysDtoBuilder {
	}
}
