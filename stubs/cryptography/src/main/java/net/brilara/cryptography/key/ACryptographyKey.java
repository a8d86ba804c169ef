// Stand-in for the mail-crypto library: the common part of the key classes.
package net.brilara.cryptography.key;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;

public abstract class ACryptographyKey<K> implements ICryptographyKey<K> {
	private final ECryptographyType cryptography;
	private final K key;
	private final EKeyValidity keyValidity;

	protected ACryptographyKey(final ECryptographyType cryptography, final K key, final EKeyValidity keyValidity) {
		this.cryptography = cryptography;
		this.key = key;
		this.keyValidity = keyValidity == null ? EKeyValidity.ERROR : keyValidity;
	}

	@Override
	public K getKey() {
		return key;
	}

	@Override
	public EKeyValidity getKeyValidity() {
		return keyValidity;
	}

	@Override
	public ECryptographyType getCryptography() {
		return cryptography;
	}

	/**
	 * A short description of the key material for the log.
	 */
	protected abstract String describe();

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + keyValidity + (key == null ? "" : ", " + describe()) + "]";
	}
}
