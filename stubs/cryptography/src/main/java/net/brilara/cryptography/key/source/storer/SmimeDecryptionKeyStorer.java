// Stand-in for the mail-crypto library: stores SmimeDecryptionKeys in a key source and writes it back.
package net.brilara.cryptography.key.source.storer;

import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IStorerBridge;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientId;

public class SmimeDecryptionKeyStorer extends ASourceKeyStorer<SmimeDecryptionKey, RecipientId> {
	public <S> SmimeDecryptionKeyStorer(final IKeySource<S> source, final IStorerBridge<S, SmimeDecryptionKey, RecipientId> bridge) {
		super(source, bridge);
	}
}
