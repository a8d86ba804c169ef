/*
 * Links one fallback key source's cryptography kind to its config row and maps both to XML
 * elements. The one-to-one link cascades every operation and removes orphans, so replacing or
 * nulling config deletes the old config row.
 */
package net.brilara.uptrust.config.features.fallbackkey.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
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

@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "CONFIG_FALLBACK_KEY_SOURCE")
@Builder
public class FallbackKeySourceDto {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    @JsonIgnore
    private String uuid;

    /**
     * The column stores the enum constant's name, so renaming a constant leaves existing rows
     * unreadable.
     */
    @JacksonXmlProperty(localName = "cryptography")
    @Enumerated(EnumType.STRING)
    private KeySourceDto.KeySourceCryptography cryptography;

    @JacksonXmlProperty(localName = "config")
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "CONFIG_ID")
    private FallbackKeySourceConfigDto config;
}
