/*
 * Maps one configured key source to a CONFIG_KEY_SOURCE row and to its JSON and XML form, linked
 * one-to-one to its KeySourceConfigDto settings. Jackson builds instances through the Lombok
 * builder rather than through setters. The views split the fields: uuid and priority are Internal
 * only, and the rest are Public.
 */
package net.brilara.uptrust.config.features.keysource.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.xml.bind.annotation.XmlValue;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import net.brilara.uptrust.config.features.general.model.Views;

@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@Builder
@Entity
@Table(name = "CONFIG_KEY_SOURCE")
@JsonDeserialize(builder = KeySourceDto.KeySourceDtoBuilder.class)
public class KeySourceDto {

  @Id
  @GeneratedValue(strategy = GenerationType.UUID)
  @JsonView(Views.Internal.class)
  private String uuid;

  /**
   * JSON is read through the builder, so a document without "enabled" yields true. In XML this
   * flag is an attribute, not a child element.
   */
  @Builder.Default
  @JacksonXmlProperty(isAttribute = true, localName = "enabled")
  @JsonView(Views.Public.class)
  private boolean enabled = true;

  @JacksonXmlProperty(localName = "id")
  @JsonView(Views.Public.class)
  private String id;

  @Column(name = "display_type")
  @JsonView(Views.Public.class)
  private KeySourceDisplayType displayType;

  @JacksonXmlProperty(localName = "cryptography")
  @JsonView(Views.Public.class)
  private KeySourceCryptography cryptography;

  @JacksonXmlProperty(localName = "confidentiality")
  @JsonView(Views.Public.class)
  private KeySourceConfidentiality confidentiality;

  @JacksonXmlProperty(localName = "type")
  @JsonView(Views.Public.class)
  private KeySourceType type;

  @Column(name = "priority")
  @JsonView(Views.Internal.class)
  private Integer priority;

  /**
   * Saves and deletes cascade to the config row. Setting this field to another object or to null
   * deletes the old config.
   */
  @JacksonXmlProperty(localName = "config")
  @JsonView(Views.Public.class)
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  private KeySourceConfigDto config;

  /**
   * The empty prefix matches each JSON property to the builder method of the same name, so
   * "displayType" goes to displayType(...).
   */
  @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "")
  public static class KeySourceDtoBuilder {

  }

  public enum KeySourceType {
    /**
     * These constant names are used as they stand, so they are the exact tokens in JSON.
     */
    keystore, keyserver, keybox, ldap, globaldirectory
  }

  public enum KeySourceCryptography {
    PGP, SMIME
  }

  public enum KeySourceConfidentiality {
    @JsonProperty(value = "public")
    PUBLIC("public"),

    @JsonProperty(value = "private")
    PRIVATE("private");


    private final String value;

    KeySourceConfidentiality(String v) {
      value = v;
    }

    @XmlValue
    public String value() {
      return value;
    }
  }
}
