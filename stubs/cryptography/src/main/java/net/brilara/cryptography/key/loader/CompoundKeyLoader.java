// Stand-in for the mail-crypto library: asks several loaders in turn and returns the first valid key.
package net.brilara.cryptography.key.loader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.ValidityKeyFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompoundKeyLoader<T extends ICryptographyKey<?>, U> implements IKeyLoader<T, U> {
	private static final Logger LOG = LoggerFactory.getLogger(CompoundKeyLoader.class);
	private final Class<T> keyType;
	private final List<IKeyLoader<T, U>> keyLoaders = new CopyOnWriteArrayList<>();

	public CompoundKeyLoader(final Class<T> keyType) {
		this.keyType = keyType;
	}

	/** The loaders, asked in this order; the list may be changed. */
	public List<IKeyLoader<T, U>> getKeyLoaders() {
		return keyLoaders;
	}

	/**
	 * The first VALID key; else the best invalid result (lowest validity ordinal); NOT_FOUND without loaders.
	 * A loader that throws counts as ERROR.
	 */
	@Override
	public T loadKey(final U forId) {
		T best = null;
		for (final IKeyLoader<T, U> loader : keyLoaders) {
			T key;
			try {
				key = loader.loadKey(forId);
			} catch (final RuntimeException e) {
				LOG.warn("Key loader {} failed for {}: {}", loader.getClass().getSimpleName(), forId, e.toString());
				key = null;
			}
			if (key == null) {
				key = ValidityKeyFactory.getInstance().create(keyType, EKeyValidity.ERROR);
			}
			if (key.isValid()) {
				return key;
			}
			if (best == null || key.getKeyValidity().ordinal() < best.getKeyValidity().ordinal()) {
				best = key;
			}
		}
		return best != null ? best : ValidityKeyFactory.getInstance().create(keyType, EKeyValidity.NOT_FOUND);
	}

	@Override
	public ECryptographyType getCryptography() {
		return ValidityKeyFactory.getInstance().create(keyType, EKeyValidity.NOT_FOUND).getCryptography();
	}
}
