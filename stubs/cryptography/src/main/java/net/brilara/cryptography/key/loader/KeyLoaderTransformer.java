// Stand-in for the mail-crypto library: adapts a loader to another id type by mapping the id.
package net.brilara.cryptography.key.loader;

import java.util.function.Function;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.ICryptographyKey;

public final class KeyLoaderTransformer {
	private KeyLoaderTransformer() {
	}

	public static <T extends ICryptographyKey<?>, U, V> IKeyLoader<T, U> create(final IKeyLoader<T, V> loader,
			final Function<U, V> idMapper) {
		return new IKeyLoader<>() {
			@Override
			public T loadKey(final U forId) {
				return loader.loadKey(idMapper.apply(forId));
			}

			@Override
			public ECryptographyType getCryptography() {
				return loader.getCryptography();
			}
		};
	}
}
