package net.brilara.uptrust.service.key.manager.factory;

import java.util.Optional;

import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.ValidityKeyFactory;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.loader.StaticKeyLoader;
import net.brilara.cryptography.key.storer.IKeyStorer;
import net.brilara.cryptography.key.storer.StaticKeyStorer;

/**
 * A factory providing key loaders and key storers.
 *
 */
public interface IKeyManagerFactory {
  
  /**
   * Gets the key loader for a specific key type and id type (e.g. ICryptographyKey&lt;?&gt; for String email addresses).
   *
   * @param <T> the key type
   * @param <U> the id type
   * @param keyType the key type
   * @param forIdType the for id type
   * @return the key loader
   */
  public <T extends ICryptographyKey<?>, U> Optional<IKeyLoader<T, U>> getLoader(Class<T> keyType, Class<U> forIdType);
  
  /**
   * Gets the key storer for a specific key type and id type (e.g. ICryptographyKey&lt;?&gt; for String email addresses).
   *
   * @param <T> the key type
   * @param <U> the id type
   * @param keyType the key type
   * @param forIdType the for id type
   * @return the key storer
   */
  public <T extends ICryptographyKey<?>, U> Optional<IKeyStorer<T, U>> getStorer(Class<T> keyType, Class<U> forIdType);
  
  /**
   * Gets the key loader for a specific key type and id type (e.g. ICryptographyKey&lt;?&gt; for String email addresses).
   *
   * @param <T> the key type
   * @param <U> the id type
   * @param keyType the key type
   * @param forIdType the for id type
   * @return the key loader, if a matching loader is present. Otherwise a not found message is returned.
   */
  public default <T extends ICryptographyKey<?>, U> IKeyLoader<T, U> getLoaderFallback(final Class<T> keyType, final Class<U> forIdType) {
    // If no loader is registered, this returns a loader that yields a key marked NOT_FOUND.
    // Callers never get null and can check the key's validity instead.
    return this.<T, U>getLoader(keyType, forIdType)
        .orElseGet(() ->
        StaticKeyLoader.transform(ValidityKeyFactory.getInstance().create(keyType, EKeyValidity.NOT_FOUND))
    );
  }
  
  /**
   * Gets the key storer for a specific key type and id type (e.g. ICryptographyKey&lt;?&gt; for String email addresses).
   *
   * @param <T> the key type
   * @param <U> the id type
   * @param keyType the key type
   * @param forIdType the for id type
   * @return the key storer, if a matching storer is present. Otherwise a static key storer is returned.
   */
  public default <T extends ICryptographyKey<?>, U> IKeyStorer<T, U> getStorerFallback(final Class<T> keyType, final Class<U> forIdType) {
    // If no storer is registered, a StaticKeyStorer stands in, so callers never get null and need
    // no presence check.
    return this.<T, U>getStorer(keyType, forIdType)
        .orElseGet(() -> StaticKeyStorer.transform(new StaticKeyStorer()));
  }
  
}
