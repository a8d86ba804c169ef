// Stand-in for the mail-crypto library: loads PgpSignKeys from a key source.
package net.brilara.cryptography.key.source.loader;

import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.ILoaderBridge;

public class PgpSignKeyLoader extends ASourceKeyLoader<PgpSignKey, String> {
	public <S> PgpSignKeyLoader(final IKeySource<S> source, final ILoaderBridge<S, PgpSignKey, String> bridge) {
		super(PgpSignKey.class, source, bridge);
	}
}
