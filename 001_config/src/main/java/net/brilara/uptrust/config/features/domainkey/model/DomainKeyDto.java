package net.brilara.uptrust.config.features.domainkey.model;

import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.brilara.uptrust.config.features.general.model.Views;

/**
 * A domain key: an address whose key is used for a whole domain. In XML it is written as
 * {@code <email type="PGP">a@example.org</email>}; without a type the key applies to PGP and
 * S/MIME.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "CONFIG_DOMAIN_KEY")
@JsonDeserialize(using = DomainKeyDtoDeserializer.class)
public class DomainKeyDto {

    /**
     * Shown in JSON (clients address updates and deletes by it) but not in the exported XML.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    @JsonView(Views.Internal.class)
    private String uuid;

    @JacksonXmlText
    private String email;

    @JacksonXmlProperty(isAttribute = true, localName = "type")
    @Enumerated(EnumType.STRING)
    private DomainKeyType type;

    /**
     * The names must match ECryptographyType, which the gateway converts them to.
     */
    public enum DomainKeyType {
        PGP, SMIME
    }
}
