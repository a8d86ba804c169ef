// Stand-in for the mail-crypto library: loads PgpDecryptionKeys from a key source.
package net.brilara.cryptography.key.source.loader;

import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.ILoaderBridge;

public class PgpDecryptionKeyLoader extends ASourceKeyLoader<PgpDecryptionKey, Long> {
	public <S> PgpDecryptionKeyLoader(final IKeySource<S> source, final ILoaderBridge<S, PgpDecryptionKey, Long> bridge) {
		super(PgpDecryptionKey.class, source, bridge);
	}
}
