/*
 * Persistent license settings read from and written to XML as a "license" element: the raw license
 * text plus its format, file name and URL. Every mapped field except the id belongs to the public
 * JSON view.
 */
package net.brilara.uptrust.config.features.general.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.brilara.uptrust.service.config.defaults.LicenseDefaults;

@Entity
@Table(name = "CONFIG_LICENSE")
@JacksonXmlRootElement(localName = "license")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonDeserialize(builder = LicenseDto.LicenseDtoBuilder.class)
public class LicenseDto {

  /**
   * Generated on persist and never read from or written to JSON or XML.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.UUID)
  @JsonIgnore
  private String uuid;

  /**
   * Mapped as a large object, so long license text is not limited by a normal column length.
   */
  @Lob
  @JacksonXmlProperty(localName = "raw")
  @JsonView(Views.Public.class)
  private String licenseRaw;

  /**
   * With the builder default, deserialized input that has no "format" element still gets the name
   * of the defaults enum constant instead of null.
   */
  @JacksonXmlProperty(localName = "format")
  @JsonView(Views.Public.class)
  @Builder.Default
  private String licenseFormat = LicenseDefaults.FORMAT.name();

  @JacksonXmlProperty(localName = "file")
  @JsonView(Views.Public.class)
  private String licenseFile;

  @JacksonXmlProperty(localName = "url")
  @JsonView(Views.Public.class)
  private String licenseUrl;

  /**
   * Lets Jackson deserialize through the builder using unprefixed method names.
   */
  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  public static class LicenseDtoBuilder {
  }
}
