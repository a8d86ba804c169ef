/*
 * Root of the <uptrust> configuration, mapped both to XML through Jackson and to table
 * CONFIG_UPTRUST through JPA. Each section is its own entity, linked by a foreign-key column named
 * in @JoinColumn. Every relation cascades ALL, so persisting, merging or removing the root does
 * the same to its sections. Deserialization runs through the Lombok builder, so a missing element
 * leaves its section null.
 */
package net.brilara.uptrust.config.features.general.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import lombok.extern.jackson.Jacksonized;

import net.brilara.uptrust.config.features.domainlist.model.DomainListEntryDto;

/**
 * uptrust
 * <p>
 * Maps the XML structure of the &lt;uptrust&gt; configuration.
 */
@Entity
@Table(name = "CONFIG_UPTRUST")
@Getter
@Setter
@EqualsAndHashCode
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Jacksonized
@JacksonXmlRootElement(localName = "uptrust")
public class UptrustDto {

	@Id
	@GeneratedValue(strategy = GenerationType.UUID)
	@JsonIgnore
	private String uuid;

	/**
	 * When the input has no enabled element, the builder default makes the flag true.
	 */
	@Builder.Default
	@JacksonXmlProperty(localName = "enabled")
	private boolean enabled = true;

	/**
	 * The CRYPTOGRAPHY_ID foreign key sits in CONFIG_UPTRUST. The other one-to-one sections below
	 * follow the same pattern with their own columns.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "CRYPTOGRAPHY_ID")
	@JacksonXmlProperty(localName = "cryptography")
	private CryptographyDto cryptography;

	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "INCOMING_MAIL_ID")
	@JacksonXmlProperty(localName = "incomingMail")
	private IncomingMailDto incomingMail;

	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "OUTGOING_MAIL_ID")
	@JacksonXmlProperty(localName = "outgoingMail")
	private OutgoingMailDto outgoingMail;

	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "KEY_MANAGEMENT_ID")
	@JacksonXmlProperty(localName = "keyManagement")
	private KeyManagementDto keyManagement;

	/**
	 * The join column lives in the domain entry table because the relation is unidirectional.
	 * orphanRemoval deletes rows for entries dropped from the list, and the list loads eagerly
	 * with the root. In XML the list appears as a <domainlist> wrapper holding <domain> elements.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	@JoinColumn(name = "DOMAIN_LIST_ENTRY_UPTRUST_ID")
	@JacksonXmlElementWrapper(localName = "domainlist")
	@JacksonXmlProperty(localName = "domain")
	private List<DomainListEntryDto> domainlist;

	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "DECORATION_ID")
	@JacksonXmlProperty(localName = "decoration")
	private DecorationDto decoration;

	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "LICENSE_ID")
	@JacksonXmlProperty(localName = "license")
	private LicenseDto license;
}
