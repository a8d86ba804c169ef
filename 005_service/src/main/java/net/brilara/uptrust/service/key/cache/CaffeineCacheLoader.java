/*
 * Loads keys for a Caffeine cache and, when the primary key is not valid, tries substitute keys.
 * For String (e-mail) ids, load asks a domain mapper and then a fallback mapper for another
 * address and loads that. It returns the first valid result, or else the original invalid key.
 * Both mappers start as EMPTY_MAPPER and can be replaced through setters. reload rereads the key
 * and keeps whichever of the old and new values ranks better by validity.
 */
package net.brilara.uptrust.service.key.cache;

import com.github.benmanes.caffeine.cache.CacheLoader;

import java.util.Optional;
import java.util.function.BiFunction;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.ValidityKeyFactory;
import net.brilara.cryptography.key.loader.IKeyLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaffeineCacheLoader<K, V extends ICryptographyKey<?>> implements CacheLoader<K, V> {
	private static final Logger LOG = LoggerFactory.getLogger(CaffeineCacheLoader.class);
	/**
	 * Default mapper that offers no substitute address, so lookups through it end in a NOT_FOUND
	 * placeholder.
	 */
	private static final BiFunction<String, ECryptographyType, Optional<String>> EMPTY_MAPPER = (e, c) -> Optional
			.empty();

	private final IKeyLoader<V, K> loader;
	private BiFunction<String, ECryptographyType, Optional<String>> domainEmailMapper;
	private BiFunction<String, ECryptographyType, Optional<String>> fallbackEmailMapper;

	public CaffeineCacheLoader(final IKeyLoader<V, K> loader) {
		super();
		if (loader == null) {
			throw new IllegalArgumentException("Loader must not be null.");
		}
		this.loader = loader;

		this.domainEmailMapper = EMPTY_MAPPER;
		this.fallbackEmailMapper = EMPTY_MAPPER;
	}

	@Override
	public V load(final K key) throws Exception {
		LOG.trace("Loading key for: {}", key);
		final V cryptoKey = loader.loadKey(key);
		if (cryptoKey.isValid()) {
			return cryptoKey;
		}

		// Substitutes are tried only for String ids; other id types return the invalid primary key
		// unchanged.
		if (key instanceof final String email) {
			@SuppressWarnings("unchecked")
			final Class<V> cryptoKeyClass = (Class<V>) cryptoKey.getClass();
			final V domainKey = getDomainKey(email, cryptoKeyClass, cryptoKey.getCryptography());
			if (domainKey.isValid()) {
				return domainKey;
			}

			final V fallbackKey = getFallbackKey(email, cryptoKeyClass, cryptoKey.getCryptography());
			if (fallbackKey.isValid()) {
				return fallbackKey;
			}
		}
		// When every attempt fails, the caller gets the primary key's own invalid state, not a
		// NOT_FOUND placeholder from a mapper step.
		return cryptoKey;
	}

	@Override
	public V reload(final K key, final V oldValue) throws Exception {
		LOG.trace("Reloading key for: {}", key);
		final V newValue = load(key);
		// The fresh value wins only if its validity ordinal is not greater than the old one's, so
		// ties go to the new key. The declaration order of EKeyValidity therefore decides which
		// result survives a refresh.
		if (newValue.getKeyValidity().ordinal() <= oldValue.getKeyValidity().ordinal()) {
			return newValue;
		}
		return oldValue;
	}

	@SuppressWarnings("unchecked")
	private V getDomainKey(final String email, final Class<V> cryptoKeyClass, final ECryptographyType cryptoType) {
		LOG.trace("Loading domain key for: {}", email);
		// The mapper gets the original address and the key's cryptography, so it can pick a
		// different substitute per cryptography type.
		final Optional<String> domainEmail = domainEmailMapper.apply(email, cryptoType);
		if (domainEmail.isEmpty()) {
			return ValidityKeyFactory.getInstance().create(cryptoKeyClass, EKeyValidity.NOT_FOUND);
		}
		// Only reached for String keys, so the mapped e-mail is a valid key as well.
		return loader.loadKey((K) domainEmail.get());
	}

	@SuppressWarnings("unchecked")
	private V getFallbackKey(final String email, final Class<V> cryptoKeyClass, final ECryptographyType cryptoType) {
		LOG.trace("Loading fallback key for: {}", email);
		final Optional<String> fallbackEmail = fallbackEmailMapper.apply(email, cryptoType);
		if (fallbackEmail.isEmpty()) {
			return ValidityKeyFactory.getInstance().create(cryptoKeyClass, EKeyValidity.NOT_FOUND);
		}
		return loader.loadKey((K) fallbackEmail.get());
	}

	public void setDomainEmailMapper(
			final BiFunction<String, ECryptographyType, Optional<String>> domainEmailMapper) {
		// A null mapper resets to EMPTY_MAPPER, which keeps load free of null checks.
		this.domainEmailMapper = domainEmailMapper == null ? EMPTY_MAPPER : domainEmailMapper;
	}

	public void setFallbackEmailMapper(
			final BiFunction<String, ECryptographyType, Optional<String>> fallbackEmailMapper) {
		this.fallbackEmailMapper = fallbackEmailMapper == null ? EMPTY_MAPPER : fallbackEmailMapper;
	}
}
