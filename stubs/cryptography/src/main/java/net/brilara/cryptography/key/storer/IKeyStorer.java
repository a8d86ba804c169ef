// Stand-in for the mail-crypto library: stores and removes keys in a key source.
package net.brilara.cryptography.key.storer;

import net.brilara.cryptography.key.ICryptographyKey;

public interface IKeyStorer<T extends ICryptographyKey<?>, U> {
	void storeKey(U forId, T key);

	void removeKey(U forId);
}
