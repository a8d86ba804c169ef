/*
 * Persisted incoming-mail switches, each a primitive boolean mapped to an XML element of the same
 * name. Jackson deserializes through the Lombok builder (@Jacksonized), so the
 * IncomingMailDefaults values apply to any switch absent from the input.
 */
package net.brilara.uptrust.config.features.general.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.jackson.Jacksonized;

import net.brilara.uptrust.service.config.defaults.IncomingMailDefaults;

/**
 * Entity representing the incoming mail configuration
 */
@Entity
@Table(name = "CONFIG_INCOMING_MAIL")
@Builder
@Jacksonized
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IncomingMailDto {

	@Id
	@GeneratedValue(strategy = GenerationType.UUID)
	@JsonIgnore
	private String uuid;

	@lombok.Builder.Default
	@JacksonXmlProperty(localName = "checkTrust")
	private boolean checkTrust = IncomingMailDefaults.CHECK_TRUST;

	/**
	 * False means the mail client handles protection itself and incoming mail passes unchanged.
	 */
	@lombok.Builder.Default
	@JacksonXmlProperty(localName = "serverSideProtectionHandling")
	private boolean serverSideProtectionHandling = IncomingMailDefaults.SERVER_SIDE_PROTECTION_HANDLING;

	/**
	 * Same default handling as the other switches: an absent element takes
	 * IncomingMailDefaults.ON_ACCESS_ENCRYPTION, not false.
	 */
	@lombok.Builder.Default
	@JacksonXmlProperty(localName = "onAccessEncryption")
	private boolean onAccessEncryption = IncomingMailDefaults.ON_ACCESS_ENCRYPTION;
}
