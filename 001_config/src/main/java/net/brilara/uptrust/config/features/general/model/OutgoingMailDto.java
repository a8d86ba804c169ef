/*
 * JPA entity in table CONFIG_OUTGOING_MAIL that also binds the outgoing-mail XML section.
 * @Jacksonized makes Jackson deserialize through the Lombok builder, so the @Builder.Default
 * values below apply whenever an element is absent from the input.
 */
package net.brilara.uptrust.config.features.general.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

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

import net.brilara.uptrust.service.config.defaults.OutgoingMailDefaults;
import net.brilara.uptrust.service.cryptography.config.CryptographyServiceConfiguration;
import net.brilara.uptrust.service.cryptography.config.EProtectionFailureBehaviour;

@Entity
@Table(name = "CONFIG_OUTGOING_MAIL")
@Getter
@Setter
@EqualsAndHashCode
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Jacksonized
public class OutgoingMailDto {

	@Id
	@GeneratedValue(strategy = GenerationType.UUID)
	@JsonIgnore
	private String uuid;

	/**
	 * Stored by enum constant name, so renaming a constant leaves existing rows unreadable.
	 */
	@Builder.Default
	@JacksonXmlProperty(localName = "protection")
	@Enumerated(EnumType.STRING)
	CryptographyServiceConfiguration.ECryptographyUsage protection = OutgoingMailDefaults.PROTECTION;

	/**
	 * Uses the same string storage and builder default as protection.
	 */
	@Builder.Default
	@JacksonXmlProperty(localName = "protectionFailureBehaviour")
	@Enumerated(EnumType.STRING)
	EProtectionFailureBehaviour protectionFailureBehaviour = OutgoingMailDefaults.PROTECTION_FAILURE_BEHAVIOUR;
}
