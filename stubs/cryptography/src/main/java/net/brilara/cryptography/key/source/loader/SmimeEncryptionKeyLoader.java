// Stand-in for the mail-crypto library: loads SmimeEncryptionKeys from a key source.
package net.brilara.cryptography.key.source.loader;

import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.ILoaderBridge;

public class SmimeEncryptionKeyLoader extends ASourceKeyLoader<SmimeEncryptionKey, String> {
	public <S> SmimeEncryptionKeyLoader(final IKeySource<S> source, final ILoaderBridge<S, SmimeEncryptionKey, String> bridge) {
		super(SmimeEncryptionKey.class, source, bridge);
	}
}
