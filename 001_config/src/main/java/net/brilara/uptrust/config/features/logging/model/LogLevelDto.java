/*
 * Holds a runtime log-level override as a logger name and a level string, both required to be
 * non-blank under Bean Validation. Jackson reads it through the Lombok builder, and leaves null
 * fields out when writing it.
 */
package net.brilara.uptrust.config.features.logging.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Runtime log-level override for a single logger.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonDeserialize(builder = LogLevelDto.LogLevelDtoBuilder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Schema(description = "Runtime log-level override for a single logger")
public class LogLevelDto {

	@NotBlank
	@Schema(description = "Fully qualified logger name", example = "net.brilara.uptrust.proxy")
	private String logger;

	/**
	 * Only non-blankness is checked here, so any text passes validation, including values outside
	 * the listed levels.
	 */
	@NotBlank
	@Schema(description = "Logback level: TRACE | DEBUG | INFO | WARN | ERROR | OFF", example = "DEBUG")
	private String level;

	/**
	 * The empty prefix makes Jackson call builder methods named like the properties, such as
	 * logger(...) and level(...). Lombok fills in the body.
	 */
	@JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
	public static class LogLevelDtoBuilder {
	}
}
