package net.brilara.uptrust.config.features.general.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Carries no fields, like SigningDto: the gateway reads no extraction keys. Unknown properties are
 * ignored so that extraction content in input still deserializes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtractionDto
		implements Serializable {
}
