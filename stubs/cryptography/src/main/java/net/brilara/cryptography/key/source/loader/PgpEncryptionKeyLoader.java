// Stand-in for the mail-crypto library: loads PgpEncryptionKeys from a key source.
package net.brilara.cryptography.key.source.loader;

import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.ILoaderBridge;

public class PgpEncryptionKeyLoader extends ASourceKeyLoader<PgpEncryptionKey, String> {
	public <S> PgpEncryptionKeyLoader(final IKeySource<S> source, final ILoaderBridge<S, PgpEncryptionKey, String> bridge) {
		super(PgpEncryptionKey.class, source, bridge);
	}
}
