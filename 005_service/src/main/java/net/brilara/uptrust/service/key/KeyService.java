/*
 * Resolves cryptographic keys through per-type Caffeine caches and writes them through storers,
 * with both loaders and storers taken from the factory in KeyServiceConfiguration. A pair made of
 * the key class and the runtime class of the owner object selects one cache in the keys map.
 * getKey creates that cache on first use. setKey and removeKey go straight to a storer and then
 * drop any cached entry, so the next read loads afresh. Each cache loader is also given the domain
 * and fallback mappers, which consult the configured domain map and fallback email.
 */
package net.brilara.uptrust.service.key;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.storer.IKeyStorer;
import net.brilara.uptrust.service.key.cache.CaffeineCache;
import net.brilara.uptrust.service.key.cache.CaffeineCacheLoader;
import net.brilara.uptrust.service.key.cache.IKeyCache;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyService implements IKeyService {
    private static final Logger LOG = LoggerFactory.getLogger(KeyService.class);

    private final KeyServiceConfiguration config;
    /**
     * Keyed by (key class, owner class) pairs. Entries are added only by getCache when create is
     * true, and are never removed.
     */
    private final Map<Pair<? extends Class<? extends ICryptographyKey<?>>, ? extends Class<?>>, IKeyCache<? extends ICryptographyKey<?>, ?>> keys;

    public KeyService(final KeyServiceConfiguration config) {
        this.config = config;
        this.keys = new HashMap<>();
    }

    @Override
    @SuppressWarnings({
            "unchecked",
            "rawtypes"
    })
    public <T extends ICryptographyKey<?>> T getKey(final Object keyFor,
            final Class<T> keyType) {
        // A null owner returns null without touching any cache or loader.
        if (null == keyFor) {
            return null;
        }

        LOG.info("Retrieving key for: {}", keyFor);
        // Uses keyFor.getClass(), so owners of different runtime classes use separate caches even
        // with the same keyType.
        final Pair lookupType = Pair.of(keyType, keyFor.getClass());
        final Object key = ((IKeyCache) this.getCache(lookupType, true)).loadKey(keyFor);
        // Class.cast throws ClassCastException if the loaded key is not a keyType, and passes null
        // through.
        final T castKey = keyType.cast(key);
        LOG.info("Retrieved key: {}", castKey);
        return castKey;
    }

    @Override
    @SuppressWarnings({
            "unchecked",
            "rawtypes"
    })
    public void setKey(final Object keyFor, final ICryptographyKey<?> key) {
        if ((null == keyFor) || (null == key)) {
            return;
        }
        LOG.info("Storing key for \"{}\": {}", keyFor, key);
        // This pair uses the key's runtime class, not a requested type. The invalidated cache is
        // therefore the one getKey uses only when it was called with exactly that class.
        final Pair lookupType = Pair.of(key.getClass(), keyFor.getClass());
        final IKeyStorer storer = this.getStorer(lookupType);
        storer.storeKey(keyFor, key);
        // Runs only after storeKey returns. If storeKey throws, the cached value stays.
        this.<ICryptographyKey<?>, Object>invalidateKey(keyFor, lookupType);
    }

    @Override
    @SuppressWarnings({
            "unchecked",
            "rawtypes"
    })
    public void removeKey(final Object keyFor, final Class<? extends ICryptographyKey<?>> keyType) {
        if ((null == keyFor) || (null == keyType)) {
            return;
        }
        LOG.info("Removing key for: {}", keyFor);
        final Pair lookupType = Pair.of(keyType, keyFor.getClass());
        final IKeyStorer storer = this.getStorer(lookupType);
        storer.removeKey(keyFor);
        this.<ICryptographyKey<?>, Object>invalidateKey(keyFor, lookupType);
    }

    private <T extends ICryptographyKey<?>, U> void invalidateKey(final U keyFor,
            final Pair<Class<T>, Class<U>> lookupType) {
        // Passing false avoids building a cache, and its loader, just to invalidate an entry that
        // was never cached.
        final IKeyCache<T, U> keyCache = this.getCache(lookupType, false);
        if (null != keyCache) {
            LOG.debug("Invalidating key for: {}", keyFor);
            keyCache.invalidate(keyFor);
        }
    }

    private <T extends ICryptographyKey<?>, U> IKeyCache<T, U> getCache(final Pair<Class<T>, Class<U>> lookupType,
            final boolean create) {
        LOG.debug("Looking up cache for: {}", lookupType);
        @SuppressWarnings("unchecked")
        IKeyCache<T, U> keyCache = (IKeyCache<T, U>) this.keys.get(lookupType);
        // The first getKey for a pair builds the cache, and later calls reuse it.
        if ((null == keyCache) && create) {
            keyCache = this.createCache(lookupType);
            this.keys.put(lookupType, keyCache);
        }
        return keyCache;
    }

    private <T extends ICryptographyKey<?>, U> IKeyCache<T, U> createCache(final Pair<Class<T>, Class<U>> lookupType) {
        LOG.debug("Creating cache for: {}", lookupType);
        final IKeyLoader<T, U> loader = this.createLoader(lookupType);
        final CaffeineCacheLoader<U, T> cacheLoader = new CaffeineCacheLoader<>(loader);
        cacheLoader.setDomainEmailMapper(this::mapToDomainEmail);
        cacheLoader.setFallbackEmailMapper(this::mapToFallbackEmail);
        // An entry expires after six hours without access, and the cache holds at most 100
        // entries. One hour after an entry is written it becomes due for reload, which the next
        // access triggers.
        final LoadingCache<U, T> loadingCache = Caffeine.newBuilder()
                .expireAfterAccess(Duration.ofHours(6))
                .maximumSize(100)
                .refreshAfterWrite(Duration.ofHours(1))
                .build(cacheLoader);
        // Passes the loader's cryptography type along with the cache.
        return new CaffeineCache<>(loadingCache, loader.getCryptography());
    }

    private <T extends ICryptographyKey<?>, U> IKeyLoader<T, U> createLoader(
            final Pair<Class<T>, Class<U>> loaderType) {
        LOG.debug("Creating loader for: {}", loaderType);
        return this.config.getFactory().getLoaderFallback(loaderType.getLeft(), loaderType.getRight());
    }

    private <T extends ICryptographyKey<?>, U> IKeyStorer<T, U> getStorer(
            final Pair<Class<T>, Class<U>> lookupType) {
        LOG.debug("Lookup up storer for: {}", lookupType);
        return this.config.getFactory().getStorerFallback(lookupType.getLeft(), lookupType.getRight());
    }

    /**
     * Tries the exact email paired with the cryptography type first, then the part after the last
     * '@' paired with the same type. For example, if '@' sits at index 4, the domain is the
     * substring from index 5. An email without '@' yields empty.
     */
    private Optional<String> mapToDomainEmail(final String email, final ECryptographyType crypto) {
        if ((null == this.config.getDomainMap()) || (null == email)) {
            return Optional.empty();
        }
        Pair<String, ECryptographyType> key = Pair.of(email, crypto);
        if (this.config.getDomainMap().containsKey(key)) {
            return Optional.of(this.config.getDomainMap().get(key));
        }
        final int index = email.lastIndexOf('@');
        if (-1 == index) {
            return Optional.empty();
        }
        final String domain = email.substring(index + 1);
        key = Pair.of(domain, crypto);
        return Optional.ofNullable(this.config.getDomainMap().get(key));
    }

    private Optional<String> mapToFallbackEmail(final String email, final ECryptographyType crypto) {
        // Empty unless a fallback email and a predicate are both configured and the predicate
        // accepts this email. The cryptography type is not consulted.
        if ((null == this.config.getFallbackEmail()) || (null == this.config.getUseFallbackPredicate()) || (null == email)) {
            return Optional.empty();
        }
        if (this.config.getUseFallbackPredicate().test(email)) {
            return Optional.of(this.config.getFallbackEmail());
        }
        return Optional.empty();
    }
}
