/*
 * Pairs a license as stored with its decoded form, so both come back together in one response
 * under the Public view.
 */
package net.brilara.uptrust.config.features.license.model;

import com.fasterxml.jackson.annotation.JsonView;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.brilara.uptrust.config.features.general.model.LicenseDto;
import net.brilara.uptrust.config.features.general.model.Views;

/**
 * DTO for license details with decoded information
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LicenseDataDto {

	@JsonView(Views.Public.class)
	private LicenseDto rawLicense;

	@JsonView(Views.Public.class)
	private DecodedLicenseDto decodedLicense;

	public static LicenseDataDto of(LicenseDto rawLicense, DecodedLicenseDto decodedLicense) {
		// Either argument may be null, since the builder sets the fields as given without checks.
		return LicenseDataDto.builder().rawLicense(rawLicense).decodedLicense(decodedLicense).build();
	}
}
