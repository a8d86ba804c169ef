// Stand-in for the mail-crypto library: the common part of the key loaders (placeholders for missing keys and
// errors, choice of the best of several candidates).
package net.brilara.cryptography.key.loader;

import java.util.Collection;
import java.util.Comparator;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.ValidityKeyFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AKeyLoader<T extends ICryptographyKey<?>, U> implements IKeyLoader<T, U> {
	private static final Logger LOG = LoggerFactory.getLogger(AKeyLoader.class);
	private final Class<T> keyType;

	protected AKeyLoader(final Class<T> keyType) {
		this.keyType = keyType;
	}

	@Override
	public final T loadKey(final U forId) {
		if (forId == null) {
			return placeholder(EKeyValidity.NOT_FOUND);
		}
		try {
			final T key = load(forId);
			return key != null ? key : placeholder(EKeyValidity.NOT_FOUND);
		} catch (final Exception e) {
			LOG.warn("{} could not load a key for {}: {}", getClass().getSimpleName(), forId, e.toString());
			LOG.debug("Loading failed", e);
			return placeholder(EKeyValidity.ERROR);
		}
	}

	/**
	 * Loads the key; null means none was found.
	 */
	protected abstract T load(U forId) throws Exception;

	protected T placeholder(final EKeyValidity validity) {
		return ValidityKeyFactory.getInstance().create(keyType, validity);
	}

	/**
	 * The best of the candidates (lowest validity ordinal, first one on a tie), or null for none.
	 */
	protected static <K extends ICryptographyKey<?>> K best(final Collection<K> candidates) {
		return candidates.stream().min(Comparator.comparingInt(k -> k.getKeyValidity().ordinal())).orElse(null);
	}

	@Override
	public ECryptographyType getCryptography() {
		return placeholder(EKeyValidity.NOT_FOUND).getCryptography();
	}
}
