// Stand-in for the mail-crypto library: loads SmimeSignKeys from a key source.
package net.brilara.cryptography.key.source.loader;

import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.ILoaderBridge;

public class SmimeSignKeyLoader extends ASourceKeyLoader<SmimeSignKey, String> {
	public <S> SmimeSignKeyLoader(final IKeySource<S> source, final ILoaderBridge<S, SmimeSignKey, String> bridge) {
		super(SmimeSignKey.class, source, bridge);
	}
}
