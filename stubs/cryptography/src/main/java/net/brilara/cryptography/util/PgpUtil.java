// Stand-in for the mail-crypto library: OpenPGP helpers (loading rings, key checks, private key extraction).
package net.brilara.cryptography.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;
import net.brilara.thirdparty.org.bouncycastle.bcpg.sig.KeyFlags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPrivateKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.util.encoders.Hex;

public final class PgpUtil {
	private PgpUtil() {
	}

	/**
	 * Extracts the private key with the password (null or empty for an unprotected key); a wrong password
	 * throws PGPException.
	 */
	public static PGPPrivateKey extractPrivateKey(final PGPSecretKey secretKey, final char[] password)
			throws PGPException {
		return secretKey.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder()
				.setProvider(SecurityUtil.getProvider())
				.build(password == null ? new char[0] : password));
	}

	/** The fingerprint of the key in hex, with its key id, for the log. */
	public static String getPrettyId(final PGPSecretKey secretKey) {
		return getPrettyId(secretKey.getPublicKey());
	}

	/** The fingerprint of the key in hex, with its key id, for the log. */
	public static String getPrettyId(final PGPPublicKey key) {
		return String.format("%016X", key.getKeyID()) + " (" + Hex.toHexString(key.getFingerprint()).toUpperCase() + ")";
	}

	/** Public key rings, armored or binary. */
	public static PGPPublicKeyRingCollection loadPublicKeys(final InputStream in) throws IOException, PGPException {
		return new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(in), new JcaKeyFingerprintCalculator());
	}

	/** Secret key rings, armored or binary. */
	public static PGPSecretKeyRingCollection loadSecretKeys(final InputStream in) throws IOException, PGPException {
		return new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(in), new JcaKeyFingerprintCalculator());
	}

	/** Whether one of the ring's user ids contains the e-mail address (case-insensitive). */
	public static boolean hasEmail(final PGPPublicKey primaryKey, final String email) {
		if (email == null) {
			return false;
		}
		final String needle = email.toLowerCase(java.util.Locale.ROOT);
		for (final Iterator<String> it = primaryKey.getUserIDs(); it.hasNext();) {
			final String userId = it.next().toLowerCase(java.util.Locale.ROOT);
			if (userId.equals(needle) || userId.contains("<" + needle + ">")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The key flags the primary key's holder gave to key (0 if none are stated).
	 */
	public static int keyFlags(final PGPPublicKey key, final long primaryKeyId) {
		int flags = 0;
		for (final Iterator<PGPSignature> it = key.getSignatures(); it.hasNext();) {
			final PGPSignature sig = it.next();
			if (sig.getKeyID() == primaryKeyId && sig.getHashedSubPackets() != null) {
				flags |= sig.getHashedSubPackets().getKeyFlags();
			}
		}
		return flags;
	}

	public static boolean canEncrypt(final PGPPublicKey key, final long primaryKeyId) {
		if (!key.isEncryptionKey()) {
			return false;
		}
		final int flags = keyFlags(key, primaryKeyId);
		return flags == 0 || (flags & (KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE)) != 0;
	}

	public static boolean canSign(final PGPPublicKey key, final long primaryKeyId) {
		final int flags = keyFlags(key, primaryKeyId);
		return flags == 0 ? key.isMasterKey() : (flags & KeyFlags.SIGN_DATA) != 0;
	}

	public static boolean isExpired(final PGPPublicKey key) {
		final long validSeconds = key.getValidSeconds();
		return validSeconds > 0
				&& key.getCreationTime().getTime() + validSeconds * 1000L < System.currentTimeMillis();
	}

	/**
	 * Revoked or expired, itself or through its primary key.
	 */
	public static boolean isUnusable(final PGPPublicKey key, final PGPPublicKey primary) {
		return key.hasRevocation() || isExpired(key)
				|| primary != null && primary != key && (primary.hasRevocation() || isExpired(primary));
	}

	public static boolean isFutureKey(final PGPPublicKey key) {
		return key.getCreationTime().after(new Date());
	}

	/**
	 * The newest usable encryption key of the ring; else the newest encryption-capable one; else null.
	 */
	public static PGPPublicKey encryptionKey(final PGPPublicKeyRing ring) {
		final PGPPublicKey primary = ring.getPublicKey();
		PGPPublicKey usable = null;
		PGPPublicKey capable = null;
		for (final PGPPublicKey key : keys(ring)) {
			if (!canEncrypt(key, primary.getKeyID()) || isFutureKey(key)) {
				continue;
			}
			if (capable == null || key.getCreationTime().after(capable.getCreationTime())) {
				capable = key;
			}
			if (!isUnusable(key, primary)
					&& (usable == null || key.getCreationTime().after(usable.getCreationTime()))) {
				usable = key;
			}
		}
		return usable != null ? usable : capable;
	}

	/**
	 * The newest signing key of the ring that holds its private part; else null.
	 */
	public static PGPSecretKey signingKey(final PGPSecretKeyRing ring) {
		final PGPPublicKey primary = ring.getPublicKey();
		PGPSecretKey usable = null;
		PGPSecretKey capable = null;
		for (final Iterator<PGPSecretKey> it = ring.getSecretKeys(); it.hasNext();) {
			final PGPSecretKey key = it.next();
			final PGPPublicKey pub = key.getPublicKey();
			if (key.isPrivateKeyEmpty() || !key.isSigningKey() || !canSign(pub, primary.getKeyID())) {
				continue;
			}
			if (capable == null || pub.getCreationTime().after(capable.getPublicKey().getCreationTime())) {
				capable = key;
			}
			if (!isUnusable(pub, primary) && (usable == null
					|| pub.getCreationTime().after(usable.getPublicKey().getCreationTime()))) {
				usable = key;
			}
		}
		return usable != null ? usable : capable;
	}

	public static List<PGPPublicKey> keys(final PGPPublicKeyRing ring) {
		final List<PGPPublicKey> keys = new ArrayList<>();
		ring.getPublicKeys().forEachRemaining(keys::add);
		return keys;
	}

	/** The rings whose primary key has a user id with the e-mail address. */
	public static List<PGPPublicKeyRing> getKeyRings(final PGPPublicKeyRingCollection rings, final String email) {
		return withEmail(rings.getKeyRings(), email);
	}

	/** The secret rings whose primary key has a user id with the e-mail address. */
	public static List<PGPSecretKeyRing> getKeyRings(final PGPSecretKeyRingCollection rings, final String email) {
		return withEmail(rings.getKeyRings(), email);
	}

	private static <R extends PGPKeyRing> List<R> withEmail(final Iterator<R> rings, final String email) {
		final String address = MessageUtil.toEmail(email);
		final List<R> found = new ArrayList<>();
		while (rings.hasNext()) {
			final R ring = rings.next();
			if (hasEmail(ring.getPublicKey(), address)) {
				found.add(ring);
			}
		}
		return found;
	}

	/** The public half of a secret ring. */
	public static PGPPublicKeyRing toPublicRing(final PGPSecretKeyRing ring) {
		final List<PGPPublicKey> keys = new ArrayList<>();
		ring.getPublicKeys().forEachRemaining(keys::add);
		return new PGPPublicKeyRing(keys);
	}

	/** Whether the data holds only white space. */
	public static boolean isBlank(final byte[] data) {
		for (final byte b : data) {
			if (!Character.isWhitespace(b)) {
				return false;
			}
		}
		return true;
	}

	/** Whether the data is ASCII armored (starts with "-----" after white space). */
	public static boolean isArmored(final byte[] data) {
		int i = 0;
		while (i < data.length && Character.isWhitespace(data[i])) {
			i++;
		}
		return i < data.length && data[i] == '-';
	}

	/** Writes encoded key material, ASCII armored if asked. */
	public static void write(final byte[] encoded, final boolean armored, final OutputStream out) throws IOException {
		if (!armored) {
			out.write(encoded);
			return;
		}
		final ArmoredOutputStream armor = ArmoredOutputStream.builder().build(out);
		armor.write(encoded);
		armor.close();
	}
}
