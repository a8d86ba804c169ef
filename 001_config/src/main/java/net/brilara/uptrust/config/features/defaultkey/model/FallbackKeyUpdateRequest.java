package net.brilara.uptrust.config.features.defaultkey.model;

import org.springframework.web.multipart.MultipartFile;

import lombok.Data;

/**
 * Multipart form of a fallback key replacement: the key file and its password.
 */
@Data
public class FallbackKeyUpdateRequest {

	private MultipartFile fileUpload;

	private String password;
}
