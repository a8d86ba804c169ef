/*
 * Stores one property name and value pair as a row of CONFIG_KEY_SOURCE_ENV_ENTRY, with Lombok
 * generating the accessors, equality, builder and constructors. Every field is @JsonIgnore, so
 * Jackson neither writes nor reads any of them.
 */
package net.brilara.uptrust.config.features.keysource.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@Builder
@Entity
@Table(name = "CONFIG_KEY_SOURCE_ENV_ENTRY")
public class KeySourceConfigEnvDto {

  /**
   * The JPA provider assigns this on persist, so a builder-made instance holds a null uuid until
   * it is saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.UUID)
  @JsonIgnore
  private String uuid;

  @JsonIgnore
  private String propertyName;

  @JsonIgnore
  private String propertyValue;
}
