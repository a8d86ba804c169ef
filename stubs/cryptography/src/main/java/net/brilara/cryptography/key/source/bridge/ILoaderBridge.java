// Stand-in for the mail-crypto library: finds one kind of key in one kind of key store.
package net.brilara.cryptography.key.source.bridge;

import net.brilara.cryptography.key.source.IKeySource;

@FunctionalInterface
public interface ILoaderBridge<S, T, U> {
	/**
	 * The key for the id; null if the store holds none.
	 */
	T load(IKeySource<S> source, U id) throws Exception;
}
