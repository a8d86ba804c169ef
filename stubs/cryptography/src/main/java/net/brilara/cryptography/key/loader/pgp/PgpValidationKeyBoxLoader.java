// Stand-in for the mail-crypto library: loads OpenPGP public keys from a GnuPG key box (pubring.kbx) by key id.
package net.brilara.cryptography.key.loader.pgp;

import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBlob;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.PublicKeyRingBlob;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

public class PgpValidationKeyBoxLoader extends AKeyLoader<PgpValidationKey, Long> {
	private final KeyBox keyBox;

	public PgpValidationKeyBoxLoader(final KeyBox keyBox) {
		super(PgpValidationKey.class);
		this.keyBox = keyBox;
	}

	@Override
	protected PgpValidationKey load(final Long forId) throws Exception {
		for (final KeyBlob blob : keyBox.getKeyBlobs()) {
			if (blob instanceof final PublicKeyRingBlob ringBlob) {
				final PGPPublicKeyRing ring = ringBlob.getPGPPublicKeyRing();
				final PGPPublicKey key = ring.getPublicKey(forId);
				if (key != null) {
					return new PgpValidationKey(ring, key);
				}
			}
		}
		return null;
	}
}
