/*
 * Response object pairing a stored configuration with the current server status. Jackson writes
 * the configuration's properties at the top level, next to uptrustServerStatus.
 */
package net.brilara.uptrust.config.features.general.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import io.micrometer.common.lang.Nullable;
import io.swagger.v3.oas.annotations.media.Schema;

import net.brilara.uptrust.config.core.lifecycle.UptrustServerStatus;

@Schema(description = "Uptrust configuration settings combined with current server status")
public class UptrustConfigStatusDto {

	@JsonUnwrapped
	@Nullable
	private final UptrustDto config;

	private final UptrustServerStatus uptrustServerStatus;

	public UptrustConfigStatusDto(
			@Nullable final UptrustDto config,
			final UptrustServerStatus uptrustServerStatus) {
		super();
		this.config = config;
		this.uptrustServerStatus = uptrustServerStatus;
	}

	public UptrustDto getConfig() {
		return config;
	}

	/**
	 * The explicit name keeps the key uptrustServerStatus, because the getter name alone would
	 * yield serverStatus.
	 */
	@JsonProperty("uptrustServerStatus")
	@Schema(description = "Current status of the Uptrust server", example = "RUNNING")
	public UptrustServerStatus getServerStatus() {
		return uptrustServerStatus;
	}
}
