// Stand-in for the mail-crypto library: a loader that always returns the same key (e.g. a NOT_FOUND placeholder).
package net.brilara.cryptography.key.loader;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.ICryptographyKey;

public class StaticKeyLoader<T extends ICryptographyKey<?>, U> implements IKeyLoader<T, U> {
	private final T key;

	public StaticKeyLoader(final T key) {
		this.key = key;
	}

	public static <T extends ICryptographyKey<?>, U> IKeyLoader<T, U> transform(final T key) {
		return new StaticKeyLoader<>(key);
	}

	@Override
	public T loadKey(final U forId) {
		return key;
	}

	@Override
	public ECryptographyType getCryptography() {
		return key.getCryptography();
	}
}
