/*
 * Holds the state of one fallback key row as plain fields; Lombok generates accessors, equals and
 * hashCode, a builder, and both the no-argument and all-argument constructors.
 */
package net.brilara.uptrust.config.features.defaultkey.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.brilara.uptrust.config.features.keysource.model.KeySourceDto;

/** API DTO for one cryptography row of the fallback keys section. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FallbackKeyRowDto {
  private KeySourceDto.KeySourceCryptography cryptography;
  private String file;
  private String originalFileName;
  private boolean configured;
  private boolean fileExists;
  private boolean passwordConfigured;
}
