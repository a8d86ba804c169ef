// Stand-in for the mail-crypto library: shared constants.
package net.brilara.cryptography;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Constants {
	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
	public static final Charset ASCII_CHARSET = StandardCharsets.US_ASCII;

	private Constants() {
	}
}
