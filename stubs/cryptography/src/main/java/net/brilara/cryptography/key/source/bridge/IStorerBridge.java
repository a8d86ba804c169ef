// Stand-in for the mail-crypto library: puts one kind of key into (or takes it out of) one kind of key store in memory.
package net.brilara.cryptography.key.source.bridge;

import net.brilara.cryptography.key.source.IKeySource;

public interface IStorerBridge<S, T, U> {
	void store(IKeySource<S> source, U id, T key) throws Exception;

	void remove(IKeySource<S> source, U id) throws Exception;
}
