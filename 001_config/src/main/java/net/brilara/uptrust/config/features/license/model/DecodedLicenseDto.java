/*
 * Holds the readable fields of a license, serialized in the Public Jackson view, with snake_case
 * JSON names for the first four fields.
 */
package net.brilara.uptrust.config.features.license.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.brilara.uptrust.config.features.general.model.Views;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DecodedLicenseDto {

	@JsonProperty("licensed_to")
	@JsonView(Views.Public.class)
	private String licensedTo;

	@JsonProperty("owner_email")
	@JsonView(Views.Public.class)
	private String ownerEmail;

	@JsonProperty("licensed_for")
	@JsonView(Views.Public.class)
	private String licensedFor;

	@JsonProperty("valid_until")
	@JsonView(Views.Public.class)
	private String validUntil;

	/**
	 * This field has no JsonProperty, so Jackson uses the field name licenseId as the JSON key,
	 * unlike its snake_case siblings.
	 */
	@JsonView(Views.Public.class)
	private String licenseId;

}
