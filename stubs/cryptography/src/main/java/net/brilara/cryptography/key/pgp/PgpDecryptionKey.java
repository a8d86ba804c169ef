// Stand-in for the mail-crypto library: an OpenPGP private key that decrypts (found by the key id of its encryption subkey).
package net.brilara.cryptography.key.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPrivateKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;

public final class PgpDecryptionKey extends ACryptographyKey<PGPPrivateKey>
		implements ISecretCryptographyKey<PGPPrivateKey> {
	private final PGPSecretKey secretKey;

	/** A placeholder without a key. */
	public PgpDecryptionKey(final EKeyValidity validity) {
		this(null, null, validity);
	}

	public PgpDecryptionKey(final PGPSecretKey secretKey, final PGPPrivateKey privateKey, final EKeyValidity validity) {
		super(ECryptographyType.PGP, privateKey, validity);
		this.secretKey = secretKey;
	}

	/**
	 * VALID when the private key could be extracted (old mail stays readable with an expired key).
	 */
	public PgpDecryptionKey(final PGPSecretKey secretKey, final PGPPrivateKey privateKey) {
		this(secretKey, privateKey, privateKey != null ? EKeyValidity.VALID : EKeyValidity.INVALID);
	}

	public PGPSecretKey getSecretKey() {
		return secretKey;
	}

	@Override
	protected String describe() {
		return secretKey != null ? PgpUtil.getPrettyId(secretKey) : Long.toHexString(getKey().getKeyID());
	}
}
