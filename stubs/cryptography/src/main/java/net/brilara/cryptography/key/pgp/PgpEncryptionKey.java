// Stand-in for the mail-crypto library: an OpenPGP public key to encrypt for (the encryption (sub)key of a ring).
package net.brilara.cryptography.key.pgp;

import java.util.Collection;
import java.util.Comparator;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

public final class PgpEncryptionKey extends ACryptographyKey<PGPPublicKey>
		implements IPublicCryptographyKey<PGPPublicKey> {
	private final PGPPublicKeyRing keyRing;

	/** A placeholder without a key. */
	public PgpEncryptionKey(final EKeyValidity validity) {
		this(null, null, validity);
	}

	public PgpEncryptionKey(final PGPPublicKeyRing keyRing, final PGPPublicKey key, final EKeyValidity validity) {
		super(ECryptographyType.PGP, key, validity);
		this.keyRing = keyRing;
	}

	/**
	 * The encryption key of the ring: VALID if it can encrypt and is neither revoked nor expired.
	 */
	public PgpEncryptionKey(final PGPPublicKeyRing keyRing) {
		this(keyRing, PgpUtil.encryptionKey(keyRing));
	}

	private PgpEncryptionKey(final PGPPublicKeyRing keyRing, final PGPPublicKey key) {
		this(keyRing, key != null ? key : keyRing.getPublicKey(),
				key != null && !PgpUtil.isUnusable(key, keyRing.getPublicKey()) ? EKeyValidity.VALID
						: EKeyValidity.INVALID);
	}

	/**
	 * The best encryption key of the rings (valid first, then the newest primary key); null for none.
	 */
	public static PgpEncryptionKey bestOf(final Collection<PGPPublicKeyRing> rings) {
		return rings.stream()
				.sorted(Comparator.comparing((PGPPublicKeyRing r) -> r.getPublicKey().getCreationTime()).reversed())
				.map(PgpEncryptionKey::new)
				.min(Comparator.comparingInt(k -> k.getKeyValidity().ordinal()))
				.orElse(null);
	}

	public PGPPublicKeyRing getKeyRing() {
		return keyRing;
	}

	@Override
	protected String describe() {
		return PgpUtil.getPrettyId(getKey());
	}
}
