// Stand-in for the mail-crypto library: builds an OpenPGP key ring generator: an RSA primary key that certifies and
// signs, plus an RSA encryption subkey, protected with a password.
package net.brilara.cryptography.security;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.CompressionAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.HashAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.PublicKeyPacket;
import net.brilara.thirdparty.org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.sig.Features;
import net.brilara.thirdparty.org.bouncycastle.bcpg.sig.KeyFlags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyPair;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyRingGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.PBESecretKeyEncryptor;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

public final class PgpKeyBuilder {
	private String id;
	private char[] password;
	private int keySize = 3072;
	private long validSeconds;

	private PgpKeyBuilder() {
	}

	public static PgpKeyBuilder get() {
		return new PgpKeyBuilder();
	}

	/** The user id, e.g. "Name &lt;a@b&gt;". */
	public PgpKeyBuilder id(final String id) {
		this.id = id;
		return this;
	}

	/** The password that protects the secret keys; null or empty leaves them unprotected. */
	public PgpKeyBuilder password(final char[] password) {
		this.password = password;
		return this;
	}

	/** The RSA key size in bits. */
	public PgpKeyBuilder keySize(final int keySize) {
		this.keySize = keySize;
		return this;
	}

	/** Seconds until the keys expire; 0 means never. */
	public PgpKeyBuilder validSeconds(final long validSeconds) {
		this.validSeconds = validSeconds;
		return this;
	}

	public PGPKeyRingGenerator build() throws PGPException {
		final Date now = new Date();
		final PGPKeyPair primary = new JcaPGPKeyPair(PublicKeyPacket.VERSION_4, PublicKeyAlgorithmTags.RSA_GENERAL,
				generateRsa(), now);
		final PGPKeyPair encryption = new JcaPGPKeyPair(PublicKeyPacket.VERSION_4, PublicKeyAlgorithmTags.RSA_GENERAL,
				generateRsa(), now);

		final PGPSignatureSubpacketGenerator primaryPackets = new PGPSignatureSubpacketGenerator();
		primaryPackets.setKeyFlags(false, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA);
		primaryPackets.setPreferredSymmetricAlgorithms(false, new int[] { SymmetricKeyAlgorithmTags.AES_256,
				SymmetricKeyAlgorithmTags.AES_192, SymmetricKeyAlgorithmTags.AES_128 });
		primaryPackets.setPreferredHashAlgorithms(false,
				new int[] { HashAlgorithmTags.SHA512, HashAlgorithmTags.SHA384, HashAlgorithmTags.SHA256 });
		primaryPackets.setPreferredCompressionAlgorithms(false, new int[] { CompressionAlgorithmTags.ZLIB,
				CompressionAlgorithmTags.ZIP, CompressionAlgorithmTags.UNCOMPRESSED });
		primaryPackets.setFeature(false, Features.FEATURE_MODIFICATION_DETECTION);
		final PGPSignatureSubpacketGenerator subkeyPackets = new PGPSignatureSubpacketGenerator();
		subkeyPackets.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
		if (validSeconds > 0) {
			primaryPackets.setKeyExpirationTime(false, validSeconds);
			subkeyPackets.setKeyExpirationTime(false, validSeconds);
		}

		final PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder()
				.setProvider(SecurityUtil.getProvider()).build().get(HashAlgorithmTags.SHA1);
		final PBESecretKeyEncryptor encryptor = password == null || password.length == 0 ? null
				: new JcePBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1)
						.setProvider(SecurityUtil.getProvider()).build(password);
		final PGPKeyRingGenerator generator = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, primary, id,
				sha1, primaryPackets.generate(), null,
				new JcaPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256)
						.setProvider(SecurityUtil.getProvider()),
				encryptor);
		generator.addSubKey(encryption, subkeyPackets.generate(), null);
		return generator;
	}

	private KeyPair generateRsa() throws PGPException {
		try {
			final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", SecurityUtil.getProvider());
			generator.initialize(keySize);
			return generator.generateKeyPair();
		} catch (final GeneralSecurityException e) {
			throw new PGPException("Cannot generate an RSA key pair", e);
		}
	}
}
