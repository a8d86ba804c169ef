// Stand-in for the mail-crypto library: a key of one cryptography together with its validity.
package net.brilara.cryptography.key;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;

public interface ICryptographyKey<K> {
	/**
	 * The key material; null for a placeholder that holds no key.
	 */
	K getKey();

	EKeyValidity getKeyValidity();

	ECryptographyType getCryptography();

	default boolean isValid() {
		return getKeyValidity() == EKeyValidity.VALID;
	}
}
