// Stand-in for the mail-crypto library: loads the key of one type for an id (e-mail address, key id, recipient id).
package net.brilara.cryptography.key.loader;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.ICryptographyKey;

public interface IKeyLoader<T extends ICryptographyKey<?>, U> {
	/**
	 * Returns the key for the id; never null: a missing or broken key comes back as a key whose validity
	 * says why.
	 */
	T loadKey(U forId);

	ECryptographyType getCryptography();
}
