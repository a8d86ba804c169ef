// Stand-in for the mail-crypto library: an OpenPGP private key that signs, with its secret key (for the public half).
package net.brilara.cryptography.key.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPrivateKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;

public final class PgpSignKey extends ACryptographyKey<PGPPrivateKey> implements ISecretCryptographyKey<PGPPrivateKey> {
	private final PGPSecretKeyRing keyRing;
	private final PGPSecretKey secretKey;

	/** A placeholder without a key. */
	public PgpSignKey(final EKeyValidity validity) {
		this(null, null, null, validity);
	}

	public PgpSignKey(final PGPSecretKeyRing keyRing, final PGPSecretKey secretKey, final PGPPrivateKey privateKey,
			final EKeyValidity validity) {
		super(ECryptographyType.PGP, privateKey, validity);
		this.keyRing = keyRing;
		this.secretKey = secretKey;
	}

	/**
	 * VALID when the private key is there and the key is neither revoked nor expired.
	 */
	public PgpSignKey(final PGPSecretKeyRing keyRing, final PGPSecretKey secretKey, final PGPPrivateKey privateKey) {
		this(keyRing, secretKey, privateKey,
				privateKey != null && !PgpUtil.isUnusable(secretKey.getPublicKey(), keyRing.getPublicKey())
						? EKeyValidity.VALID
						: EKeyValidity.INVALID);
	}

	public PGPSecretKeyRing getKeyRing() {
		return keyRing;
	}

	public PGPSecretKey getSecretKey() {
		return secretKey;
	}

	/** The public half of the signing key, or null for a placeholder. */
	public PGPPublicKey getPublicKey() {
		return secretKey == null ? null : secretKey.getPublicKey();
	}

	@Override
	protected String describe() {
		return secretKey != null ? PgpUtil.getPrettyId(secretKey) : Long.toHexString(getKey().getKeyID());
	}
}
