// Stand-in for the mail-crypto library: a storer that keeps nothing (used where no storer is registered).
package net.brilara.cryptography.key.storer;

import net.brilara.cryptography.key.ICryptographyKey;

public class StaticKeyStorer implements IKeyStorer<ICryptographyKey<?>, Object> {

	@SuppressWarnings("unchecked")
	public static <T extends ICryptographyKey<?>, U> IKeyStorer<T, U> transform(final IKeyStorer<?, ?> storer) {
		return (IKeyStorer<T, U>) storer;
	}

	@Override
	public void storeKey(final Object forId, final ICryptographyKey<?> key) {
		// nothing is kept
	}

	@Override
	public void removeKey(final Object forId) {
		// nothing is kept
	}
}
