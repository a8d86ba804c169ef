// Stand-in for the mail-crypto library: loads PgpValidationKeys from a key source.
package net.brilara.cryptography.key.source.loader;

import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.ILoaderBridge;

public class PgpValidationKeyLoader extends ASourceKeyLoader<PgpValidationKey, Long> {
	public <S> PgpValidationKeyLoader(final IKeySource<S> source, final ILoaderBridge<S, PgpValidationKey, Long> bridge) {
		super(PgpValidationKey.class, source, bridge);
	}
}
