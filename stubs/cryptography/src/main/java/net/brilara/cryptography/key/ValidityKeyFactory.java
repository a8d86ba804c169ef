// Stand-in for the mail-crypto library: makes key-less placeholder keys that carry only a validity.
package net.brilara.cryptography.key;

import java.lang.reflect.Constructor;

import net.brilara.cryptography.enums.EKeyValidity;

public final class ValidityKeyFactory {
	private static final ValidityKeyFactory INSTANCE = new ValidityKeyFactory();

	private ValidityKeyFactory() {
	}

	public static ValidityKeyFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns a placeholder of exactly keyType with the given validity, through the key class's
	 * (EKeyValidity) constructor.
	 */
	public <T extends ICryptographyKey<?>> T create(final Class<T> keyType, final EKeyValidity validity) {
		try {
			final Constructor<T> constructor = keyType.getDeclaredConstructor(EKeyValidity.class);
			constructor.setAccessible(true);
			return constructor.newInstance(validity);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalArgumentException("No placeholder key for " + keyType.getName(), e);
		}
	}
}
