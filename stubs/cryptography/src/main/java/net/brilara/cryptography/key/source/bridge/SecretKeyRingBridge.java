// Stand-in for the mail-crypto library: key lookups in and changes to an OpenPGP secret key ring collection; its
// public half serves encryption and validation.
package net.brilara.cryptography.key.source.bridge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

public final class SecretKeyRingBridge {
	private SecretKeyRingBridge() {
	}

	public static ILoaderBridge<PGPSecretKeyRingCollection, PgpEncryptionKey, String> getLoaderBridgeForEncryption() {
		return (source, email) -> PgpEncryptionKey.bestOf(
				PgpUtil.getKeyRings(source.getSource(), email).stream().map(PgpUtil::toPublicRing).toList());
	}

	/** The private key of the (sub)key with the key id, opened with the password. */
	public static ILoaderBridge<PGPSecretKeyRingCollection, PgpDecryptionKey, Long> getLoaderBridgeForDecryption(
			final char[] password) {
		return (source, keyId) -> {
			final PGPSecretKey secretKey = source.getSource().getSecretKey(keyId);
			if (secretKey == null) {
				return null;
			}
			if (secretKey.isPrivateKeyEmpty()) {
				return new PgpDecryptionKey(secretKey, null, EKeyValidity.INVALID);
			}
			return new PgpDecryptionKey(secretKey, PgpUtil.extractPrivateKey(secretKey, password));
		};
	}

	/** The signing key of the rings for an e-mail address, opened with the password; the best of several. */
	public static ILoaderBridge<PGPSecretKeyRingCollection, PgpSignKey, String> getLoaderBridgeForSigning(
			final char[] password) {
		return (source, email) -> {
			final List<PgpSignKey> candidates = new ArrayList<>();
			final List<PGPSecretKeyRing> rings = new ArrayList<>(PgpUtil.getKeyRings(source.getSource(), email));
			rings.sort(Comparator.comparing((PGPSecretKeyRing r) -> r.getPublicKey().getCreationTime()).reversed());
			for (final PGPSecretKeyRing ring : rings) {
				final PGPSecretKey secretKey = PgpUtil.signingKey(ring);
				candidates.add(secretKey == null ? new PgpSignKey(ring, null, null, EKeyValidity.INVALID)
						: new PgpSignKey(ring, secretKey, PgpUtil.extractPrivateKey(secretKey, password)));
			}
			return candidates.stream().min(Comparator.comparingInt(k -> k.getKeyValidity().ordinal())).orElse(null);
		};
	}

	/** The public half of the (sub)key with the key id. */
	public static ILoaderBridge<PGPSecretKeyRingCollection, PgpValidationKey, Long> getLoaderBridgeForValidation() {
		return (source, keyId) -> {
			final PGPSecretKeyRing ring = source.getSource().getSecretKeyRing(keyId);
			return ring == null ? null : new PgpValidationKey(PgpUtil.toPublicRing(ring), ring.getPublicKey(keyId));
		};
	}

	/** Adds the key's secret ring (replacing one with the same primary key); removes the rings of an address. */
	public static IStorerBridge<PGPSecretKeyRingCollection, PgpSignKey, String> getStorerBridgeForSigning() {
		return new IStorerBridge<>() {
			@Override
			public void store(final IKeySource<PGPSecretKeyRingCollection> source, final String email,
					final PgpSignKey key) throws Exception {
				final PGPSecretKeyRing ring = key.getKeyRing();
				if (ring == null) {
					throw new IllegalArgumentException("The key holds no key ring: " + key);
				}
				PGPSecretKeyRingCollection rings = source.getSource();
				final PGPSecretKeyRing old = rings.getSecretKeyRing(ring.getPublicKey().getKeyID());
				if (old != null) {
					rings = PGPSecretKeyRingCollection.removeSecretKeyRing(rings, old);
				}
				source.setSource(PGPSecretKeyRingCollection.addSecretKeyRing(rings, ring));
			}

			@Override
			public void remove(final IKeySource<PGPSecretKeyRingCollection> source, final String email) {
				PGPSecretKeyRingCollection rings = source.getSource();
				for (final PGPSecretKeyRing ring : PgpUtil.getKeyRings(rings, email)) {
					rings = PGPSecretKeyRingCollection.removeSecretKeyRing(rings, ring);
				}
				source.setSource(rings);
			}
		};
	}
}
