// Stand-in for the mail-crypto library: an OpenPGP public key that checks signatures.
package net.brilara.cryptography.key.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

public final class PgpValidationKey extends ACryptographyKey<PGPPublicKey>
		implements IPublicCryptographyKey<PGPPublicKey> {
	private final PGPPublicKeyRing keyRing;

	/** A placeholder without a key. */
	public PgpValidationKey(final EKeyValidity validity) {
		this(null, null, validity);
	}

	public PgpValidationKey(final PGPPublicKeyRing keyRing, final PGPPublicKey key, final EKeyValidity validity) {
		super(ECryptographyType.PGP, key, validity);
		this.keyRing = keyRing;
	}

	/**
	 * VALID unless the key or its primary key is revoked (an expired key still checks older signatures).
	 */
	public PgpValidationKey(final PGPPublicKeyRing keyRing, final PGPPublicKey key) {
		this(keyRing, key, key.hasRevocation() || keyRing != null && keyRing.getPublicKey().hasRevocation()
				? EKeyValidity.INVALID
				: EKeyValidity.VALID);
	}

	public PGPPublicKeyRing getKeyRing() {
		return keyRing;
	}

	@Override
	protected String describe() {
		return PgpUtil.getPrettyId(getKey());
	}
}
