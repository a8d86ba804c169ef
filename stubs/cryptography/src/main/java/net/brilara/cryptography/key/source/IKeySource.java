// Stand-in for the mail-crypto library: a store of keys (key store, key ring collection) that can be loaded and saved.
package net.brilara.cryptography.key.source;

public interface IKeySource<S> {
	/** The loaded store; null before load(). */
	S getSource();

	/** Replaces the store in memory (for stores that cannot change in place). */
	void setSource(S source);

	void load() throws Exception;

	/** Writes the store back. */
	void save() throws Exception;
}
