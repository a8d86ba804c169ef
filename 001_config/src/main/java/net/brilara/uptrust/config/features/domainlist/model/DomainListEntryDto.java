/*
 * Persisted domain-list entry whose domain name is the text content of its XML element. JSON input
 * goes through DomainListEntryDtoDeserializer rather than the default bean mapping.
 */
package net.brilara.uptrust.config.features.domainlist.model;

import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.brilara.uptrust.config.features.general.model.Views;

/**
 * One domain of the domain list, written as {@code <domain>example.org</domain>}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "CONFIG_DOMAIN_LIST_ENTRY")
@JsonDeserialize(using = DomainListEntryDtoDeserializer.class)
public class DomainListEntryDto {

    /**
     * Appears only in views that include Views.Internal, so JSON clients can address the entry
     * while the exported XML omits it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    @JsonView(Views.Internal.class)
    private String uuid;

    @JacksonXmlText
    private String domain;
}
