// Stand-in for the mail-crypto library: stores PgpSignKeys in a key source and writes it back.
package net.brilara.cryptography.key.source.storer;

import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IStorerBridge;

public class PgpSignKeyStorer extends ASourceKeyStorer<PgpSignKey, String> {
	public <S> PgpSignKeyStorer(final IKeySource<S> source, final IStorerBridge<S, PgpSignKey, String> bridge) {
		super(source, bridge);
	}
}
