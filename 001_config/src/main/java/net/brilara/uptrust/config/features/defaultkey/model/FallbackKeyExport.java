package net.brilara.uptrust.config.features.defaultkey.model;

/** Result of a fallback key export: the raw bytes of the key file and the filename to serve it
 * under.
 */
public record FallbackKeyExport(byte[] bytes, String filename) {}
