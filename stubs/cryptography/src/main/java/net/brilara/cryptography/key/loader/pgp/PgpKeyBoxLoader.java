// Stand-in for the mail-crypto library: loads OpenPGP encryption keys from a GnuPG key box (pubring.kbx) by address.
package net.brilara.cryptography.key.loader.pgp;

import java.util.ArrayList;
import java.util.List;

import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBlob;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.PublicKeyRingBlob;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

public class PgpKeyBoxLoader extends AKeyLoader<PgpEncryptionKey, String> {
	private final KeyBox keyBox;

	public PgpKeyBoxLoader(final KeyBox keyBox) {
		super(PgpEncryptionKey.class);
		this.keyBox = keyBox;
	}

	@Override
	protected PgpEncryptionKey load(final String forId) throws Exception {
		final String email = MessageUtil.toEmail(forId);
		final List<PGPPublicKeyRing> rings = new ArrayList<>();
		for (final KeyBlob blob : keyBox.getKeyBlobs()) {
			if (blob instanceof final PublicKeyRingBlob ringBlob) {
				final PGPPublicKeyRing ring = ringBlob.getPGPPublicKeyRing();
				if (PgpUtil.hasEmail(ring.getPublicKey(), email)) {
					rings.add(ring);
				}
			}
		}
		return PgpEncryptionKey.bestOf(rings);
	}
}
