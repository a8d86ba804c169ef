/*
 * Adapts a Caffeine LoadingCache to IKeyCache: each lookup goes through the cache, which fills
 * missing entries with the loader it was built with. Invalidating one or all entries makes the
 * next lookup load again, and the cryptography type is only stored and reported back.
 */
package net.brilara.uptrust.service.key.cache;

import com.github.benmanes.caffeine.cache.LoadingCache;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;

public class CaffeineCache<T extends ICryptographyKey<?>, U> implements IKeyCache<T, U> {
	private final LoadingCache<U, T> cache;
	private final ECryptographyType cryptography;

	public CaffeineCache(final LoadingCache<U, T> cache, final ECryptographyType cryptography) {
		this.cache = cache;
		this.cryptography = cryptography;
		if (cache == null) {
			throw new IllegalArgumentException("Cache must not be null.");
		}
	}

	@Override
	public T loadKey(final U forId) {
		return cache.get(forId);
	}

	/**
	 * Reports UNKNOWN for every key, whatever loader fills the cache.
	 */
	public EKeySource getKeySource() {
		return EKeySource.UNKNOWN;
	}

	@Override
	public ECryptographyType getCryptography() {
		return cryptography;
	}

	@Override
	public void invalidate(final U forId) {
		cache.invalidate(forId);
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}

}
