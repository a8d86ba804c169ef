/*
 * Declares no properties, and unknown JSON/XML properties are ignored, so any input maps to an
 * empty instance.
 */
package net.brilara.uptrust.config.features.general.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SigningDto
		implements Serializable {
}
