/*
 * Persistent, XML/JSON-bound key-management configuration that groups the key sources, per-domain
 * keys, fallback keys and collected keys under one row. Jackson builds instances through the
 * Lombok builder, so each XML element name below maps to a builder method of the same field name.
 * JPA owns every child with cascade-all and orphan removal, so saving or deleting this row saves
 * or deletes its children too.
 */
package net.brilara.uptrust.config.features.general.model;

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
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.brilara.uptrust.config.features.collectedkey.model.CollectedKeysDto;
import net.brilara.uptrust.config.features.domainkey.model.DomainKeyDto;
import net.brilara.uptrust.config.features.fallbackkey.model.FallbackKeysDto;
import net.brilara.uptrust.config.features.keysource.model.KeySourceDto;

@Entity
@Table(name = "CONFIG_KEY_MANAGEMENT")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonDeserialize(builder = KeyManagementDto.KeyManagementDtoBuilder.class)
public class KeyManagementDto {

  /**
   * The provider assigns this id on persist, and it is ignored in JSON and XML, so imported
   * configuration never carries or overrides it.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.UUID)
  @JsonIgnore
  private String uuid;

  /**
   * The foreign key lives in the key-source table. Rows come back sorted by their priority
   * property from lowest to highest. In XML they sit inside a "keysources" wrapper, one
   * "keysource" element each.
   */
  @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
  @JoinColumn(name = "KEYSOURCE_ID")
  @JacksonXmlElementWrapper(localName = "keysources")
  @JacksonXmlProperty(localName = "keysource")
  @OrderBy(value = "priority ASC")
  private List<KeySourceDto> keysources;

  /**
   * Each domain key is read from an "email" element inside the "domainkeys" wrapper. Dropping an
   * entry from this list deletes its row.
   */
  @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
  @JoinColumn(name = "DOMAIN_KEY_ID")
  @JacksonXmlElementWrapper(localName = "domainkeys")
  @JacksonXmlProperty(localName = "email")
  private List<DomainKeyDto> domainkeys;

  /**
   * Replacing or clearing this object deletes the previously linked fallback-keys row.
   */
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "FALLBACK_KEYS_ID")
  @JacksonXmlProperty(localName = "fallbackkeys")
  private FallbackKeysDto fallbackkeys;

  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "COLLECTED_KEYS_ID")
  @JacksonXmlProperty(localName = "collectedkeys")
  private CollectedKeysDto collectedkeys;

  /**
   * An empty prefix lets Jackson call methods named exactly like the fields; Lombok supplies the
   * body.
   */
  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  public static class KeyManagementDtoBuilder {
  }
}
