// Stand-in for the mail-crypto library: key lookups in and changes to an OpenPGP public key ring collection.
package net.brilara.cryptography.key.source.bridge;

import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

public final class PublicKeyRingBridge {
	private PublicKeyRingBridge() {
	}

	/** The encryption key of the rings for an e-mail address; the best (then newest) of several. */
	public static ILoaderBridge<PGPPublicKeyRingCollection, PgpEncryptionKey, String> getLoaderBridgeForEncryption() {
		return (source, email) -> PgpEncryptionKey.bestOf(PgpUtil.getKeyRings(source.getSource(), email));
	}

	/** The public key with a key id (primary or subkey). */
	public static ILoaderBridge<PGPPublicKeyRingCollection, PgpValidationKey, Long> getLoaderBridgeForValidation() {
		return (source, keyId) -> {
			final PGPPublicKeyRing ring = source.getSource().getPublicKeyRing(keyId);
			return ring == null ? null : new PgpValidationKey(ring, ring.getPublicKey(keyId));
		};
	}

	/** Adds the key's ring (replacing a ring with the same primary key); removes the rings of an address. */
	public static IStorerBridge<PGPPublicKeyRingCollection, PgpEncryptionKey, String> getStorerBridgeForEncryption() {
		return new IStorerBridge<>() {
			@Override
			public void store(final IKeySource<PGPPublicKeyRingCollection> source, final String email,
					final PgpEncryptionKey key) throws Exception {
				final PGPPublicKeyRing ring = key.getKeyRing();
				if (ring == null) {
					throw new IllegalArgumentException("The key holds no key ring: " + key);
				}
				PGPPublicKeyRingCollection rings = source.getSource();
				final PGPPublicKeyRing old = rings.getPublicKeyRing(ring.getPublicKey().getKeyID());
				if (old != null) {
					rings = PGPPublicKeyRingCollection.removePublicKeyRing(rings, old);
				}
				source.setSource(PGPPublicKeyRingCollection.addPublicKeyRing(rings, ring));
			}

			@Override
			public void remove(final IKeySource<PGPPublicKeyRingCollection> source, final String email) {
				PGPPublicKeyRingCollection rings = source.getSource();
				for (final PGPPublicKeyRing ring : PgpUtil.getKeyRings(rings, email)) {
					rings = PGPPublicKeyRingCollection.removePublicKeyRing(rings, ring);
				}
				source.setSource(rings);
			}
		};
	}
}
