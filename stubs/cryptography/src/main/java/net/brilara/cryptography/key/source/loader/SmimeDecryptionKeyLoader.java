// Stand-in for the mail-crypto library: loads SmimeDecryptionKeys from a key source.
package net.brilara.cryptography.key.source.loader;

import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.ILoaderBridge;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientId;

public class SmimeDecryptionKeyLoader extends ASourceKeyLoader<SmimeDecryptionKey, RecipientId> {
	public <S> SmimeDecryptionKeyLoader(final IKeySource<S> source, final ILoaderBridge<S, SmimeDecryptionKey, RecipientId> bridge) {
		super(SmimeDecryptionKey.class, source, bridge);
	}
}
