// Stand-in for the mail-crypto library: the relocated BouncyCastle provider, the Java trust store and the
// password encoding (AES-CBC, Base64).
package net.brilara.cryptography.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.brilara.cryptography.Constants;
import net.brilara.thirdparty.org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class SecurityUtil {
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static Provider provider;

	private SecurityUtil() {
	}

	/**
	 * The relocated BouncyCastle provider: the instance already registered (matched by class, since an
	 * unrelocated BouncyCastle carries the same name), else a new one that gets registered.
	 */
	public static synchronized Provider getProvider() {
		if (provider == null) {
			for (final Provider registered : Security.getProviders()) {
				if (registered instanceof BouncyCastleProvider) {
					provider = registered;
					return provider;
				}
			}
			provider = new BouncyCastleProvider();
			Security.addProvider(provider);
		}
		return provider;
	}

	/**
	 * The trust store of the Java runtime: javax.net.ssl.trustStore if set, else the runtime's cacerts.
	 */
	public static KeyStore getJavaTrustStore() throws Exception {
		String path = System.getProperty("javax.net.ssl.trustStore");
		if (path == null || path.isBlank()) {
			final File security = new File(System.getProperty("java.home"), "lib" + File.separator + "security");
			final File jssecacerts = new File(security, "jssecacerts");
			path = (jssecacerts.isFile() ? jssecacerts : new File(security, "cacerts")).getPath();
		}
		final String type = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
		final String password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
		final KeyStore keyStore = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(path)) {
			keyStore.load(in, password.toCharArray());
		}
		return keyStore;
	}

	/**
	 * Encrypts value with AES-256-CBC under a key derived from key (SHA-256) and returns Base64(IV || ciphertext).
	 * The IV is an HMAC of the value, so equal input gives equal output.
	 */
	public static String encode(final char[] value, final String key) throws GeneralSecurityException {
		final byte[] aesKey = deriveKey(key);
		final byte[] plain = toBytes(value);
		try {
			final Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(aesKey, "HmacSHA256"));
			final byte[] iv = Arrays.copyOf(mac.doFinal(plain), IV_LENGTH);
			final Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
			final byte[] encrypted = cipher.doFinal(plain);
			final byte[] result = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(result);
		} finally {
			Arrays.fill(plain, (byte) 0);
		}
	}

	/**
	 * Reverses {@link #encode(char[], String)}.
	 */
	public static char[] decodeCharsBase64Aes(final String value, final String key) throws GeneralSecurityException {
		final byte[] aesKey = deriveKey(key);
		final byte[] data;
		try {
			data = Base64.getDecoder().decode(value.trim());
		} catch (final IllegalArgumentException e) {
			throw new GeneralSecurityException("Encoded value is not Base64", e);
		}
		if (data.length <= IV_LENGTH) {
			throw new GeneralSecurityException("Encoded value is too short");
		}
		final Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
				new IvParameterSpec(data, 0, IV_LENGTH));
		final byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		try {
			final CharBuffer chars = Constants.UTF8_CHARSET.decode(ByteBuffer.wrap(plain));
			return Arrays.copyOfRange(chars.array(), chars.position(), chars.limit());
		} finally {
			Arrays.fill(plain, (byte) 0);
		}
	}

	private static byte[] deriveKey(final String key) throws GeneralSecurityException {
		if (key == null || key.isBlank()) {
			throw new GeneralSecurityException("No password encryption key configured");
		}
		return MessageDigest.getInstance("SHA-256").digest(key.getBytes(Constants.UTF8_CHARSET));
	}

	private static byte[] toBytes(final char[] value) {
		final ByteBuffer bytes = Constants.UTF8_CHARSET.encode(CharBuffer.wrap(value));
		return Arrays.copyOfRange(bytes.array(), bytes.position(), bytes.limit());
	}
}
