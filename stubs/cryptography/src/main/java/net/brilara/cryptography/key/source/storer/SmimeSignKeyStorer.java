// Stand-in for the mail-crypto library: stores SmimeSignKeys in a key source and writes it back.
package net.brilara.cryptography.key.source.storer;

import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IStorerBridge;

public class SmimeSignKeyStorer extends ASourceKeyStorer<SmimeSignKey, String> {
	public <S> SmimeSignKeyStorer(final IKeySource<S> source, final IStorerBridge<S, SmimeSignKey, String> bridge) {
		super(source, bridge);
	}
}
