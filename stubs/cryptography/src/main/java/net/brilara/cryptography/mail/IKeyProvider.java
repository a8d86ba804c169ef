// Stand-in for the mail-crypto library: hands a key for an id (e.g. a key id or recipient id) to the mail classes.
package net.brilara.cryptography.mail;

@FunctionalInterface
public interface IKeyProvider<U, T> {
	/**
	 * Returns the key for the id; never null (a missing key is an invalid key).
	 */
	T provideKey(U id);
}
