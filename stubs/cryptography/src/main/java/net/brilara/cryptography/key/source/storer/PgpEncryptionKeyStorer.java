// Stand-in for the mail-crypto library: stores PgpEncryptionKeys in a key source and writes it back.
package net.brilara.cryptography.key.source.storer;

import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IStorerBridge;

public class PgpEncryptionKeyStorer extends ASourceKeyStorer<PgpEncryptionKey, String> {
	public <S> PgpEncryptionKeyStorer(final IKeySource<S> source, final IStorerBridge<S, PgpEncryptionKey, String> bridge) {
		super(source, bridge);
	}
}
