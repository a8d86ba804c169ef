// Stand-in for the mail-crypto library: stores SmimeEncryptionKeys in a key source and writes it back.
package net.brilara.cryptography.key.source.storer;

import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IStorerBridge;

public class SmimeEncryptionKeyStorer extends ASourceKeyStorer<SmimeEncryptionKey, String> {
	public <S> SmimeEncryptionKeyStorer(final IKeySource<S> source, final IStorerBridge<S, SmimeEncryptionKey, String> bridge) {
		super(source, bridge);
	}
}
