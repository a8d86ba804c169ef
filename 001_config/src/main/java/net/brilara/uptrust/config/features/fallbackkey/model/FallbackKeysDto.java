/*
 * Top-level fallback keys settings: an enabled flag, an email and a list of key sources. They are
 * persisted with JPA and read from XML through the Lombok builder, so builder defaults apply to
 * deserialized input.
 */
package net.brilara.uptrust.config.features.fallbackkey.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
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

@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "CONFIG_FALLBACK_KEYS")
@Builder
@JsonDeserialize(builder = FallbackKeysDto.FallbackKeysDtoBuilder.class)
public class FallbackKeysDto {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    @JsonIgnore
    private String uuid;

    /**
     * Builder.Default keeps true for builder-made instances, including XML input that omits the
     * enabled attribute.
     */
    @Builder.Default
    @JacksonXmlProperty(isAttribute = true, localName = "enabled")
    @Column(name = "ENABLED")
    private boolean enabled = true;

    /**
     * The same builder default supplies this email when the element is absent.
     */
    @Builder.Default
    @JacksonXmlProperty(localName = "email")
    @Column(name = "EMAIL")
    private String email = "__fallback@uptrust.email";

    /**
     * Sources load eagerly with the parent, and the foreign key lives in the source table.
     * Removing a list item deletes its row. Without wrapping, each source is a repeated keysource
     * element directly under the parent.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "FALLBACK_KEYS_ID")
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "keysource")
    private List<FallbackKeySourceDto> keysources;

    /**
     * The empty prefix lets Jackson match names like enabled to builder methods of the same name.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class FallbackKeysDtoBuilder {
        // Lombok will generate the builder methods
    }
}
