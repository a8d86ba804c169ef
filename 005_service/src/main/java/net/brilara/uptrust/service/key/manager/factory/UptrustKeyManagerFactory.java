/*
 * Builds a registry of key loaders and storers from key source configurations. Each enabled
 * configuration is parsed into source data, matched against the factory list in order, handed the
 * password decoder if its factory implements INeedsPasswordDecoder, and turned into a key source.
 * That source's loaders and storers are merged into two maps keyed by the pair of key type and id
 * type. Loaders for the same pair are gathered into one compound loader, while only the first
 * storer per pair is kept. During construction every item is tried and logged, and any failure
 * ends in one RuntimeException.
 */
package net.brilara.uptrust.service.key.manager.factory;

import java.security.KeyManagementException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.CompoundKeyLoader;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.storer.IKeyStorer;
import net.brilara.uptrust.service.key.source.factory.GlobalDirectorySourceFactory;
import net.brilara.uptrust.service.key.source.factory.IKeySourceFactory;
import net.brilara.uptrust.service.key.source.factory.KeyBoxSourceFactory;
import net.brilara.uptrust.service.key.source.factory.KeyServerSourceFactory;
import net.brilara.uptrust.service.key.source.factory.LdapSourceFactory;
import net.brilara.uptrust.service.key.source.factory.PgpKeyStoreSourceFactory;
import net.brilara.uptrust.service.key.source.factory.SmimeKeyStoreSourceFactory;
import net.brilara.uptrust.service.password.IPasswordDecoderSupplier;

import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory providing key loaders and key storers from the configured key sources.
 *
 */
public class UptrustKeyManagerFactory implements IKeyManagerFactory {
  
  /** The Constant LOG. */
  private static final Logger LOG = LoggerFactory.getLogger(UptrustKeyManagerFactory.class);

  /** The Constant KEYSOURCE_KEY. */
  private static final String KEYSOURCE_KEY = "keysource";
  
  /** The Constant ENABLED_KEY. */
  private static final String ENABLED_KEY = "[@enabled]";
  
  /** The Constant FACTORIES. */
  private static final List<IKeySourceFactory> FACTORIES = new ArrayList<>();
  
  static {
    // key source factories that can be configured
    FACTORIES.add(GlobalDirectorySourceFactory.INSTANCE);
    // List order matters: lookupFactory returns the first factory whose isResponsible accepts the
    // data, so an earlier factory wins when several would match.
    FACTORIES.add(KeyBoxSourceFactory.INSTANCE);
    FACTORIES.add(KeyServerSourceFactory.INSTANCE);
    FACTORIES.add(LdapSourceFactory.INSTANCE);
    FACTORIES.add(PgpKeyStoreSourceFactory.INSTANCE);
    FACTORIES.add(SmimeKeyStoreSourceFactory.INSTANCE);
  }
  
  /** The loaders. */
  private final Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, CompoundKeyLoader<ICryptographyKey<?>, ?>> loaders;
  
  /** The storers. */
  private final Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyStorer<ICryptographyKey<?>, ?>> storers;
  
  /** The password supplier. */
  private final IPasswordDecoderSupplier passwordSupplier;
  
  /**
   * Instantiates a new uptrust key manager factory.
   *
   * @param passwordSupplier the password supplier
   */
  public UptrustKeyManagerFactory(final IPasswordDecoderSupplier passwordSupplier) {
    // With no supplier, the installed decoder ignores the algorithm and turns the configured
    // password string into a char array unchanged; a null password stays null.
    if (passwordSupplier == null) {
      LOG.warn("No password decoder supplied. Only plain text passwords can be used.");
      this.passwordSupplier = alg -> (password -> password == null ? null : password.toCharArray());
    } else {
      this.passwordSupplier = passwordSupplier;
    }
    // Both maps start empty and are filled only through create or the public addKeySource methods,
    // which can also be called after construction.
    this.loaders = new HashMap<>();
    this.storers = new HashMap<>();
  }

  /**
   * Instantiates a new uptrust key manager factory.
   *
   * @param sources the sources
   * @param passwordSupplier the password supplier
   */
  public UptrustKeyManagerFactory(final ImmutableHierarchicalConfiguration sources, final IPasswordDecoderSupplier passwordSupplier) {
    this(passwordSupplier);
    // Sources are the sub-configurations under "keysource"; a null configuration is treated as an
    // empty list, which only logs a warning instead of failing.
    this.create(sources == null ? Collections.emptyList() : sources.immutableConfigurationsAt(KEYSOURCE_KEY));
  }
  
  /**
   * Instantiates a new uptrust key manager factory.
   *
   * @param sources the sources
   * @param passwordSupplier the password supplier
   */
  public UptrustKeyManagerFactory(final Collection<ImmutableHierarchicalConfiguration> sources, final IPasswordDecoderSupplier passwordSupplier) {
    this(passwordSupplier);
    this.create(sources == null ? Collections.emptyList() : sources);
  }

  /**
   * Creates the key sources from the given configurations.
   *
   * @param sources the sources
   */
  private void create(final Collection<ImmutableHierarchicalConfiguration> sources) {
    if (sources.isEmpty()) {
      LOG.warn("No key sources configured.");
    } else {
      // Failures are collected in this flag so that every remaining item is still tried and logged
      // before a single exception stops startup.
      boolean fatal = false;
      try {
        // Starting at -1 and incrementing first keeps the index right for each item even when a
        // failed parse hits continue, e.g. the first item is 0 and the third is 2.
        int index = -1;
        for(final ImmutableHierarchicalConfiguration configItem : sources) {
          index++;
          
          IKeySourceFactory.SourceData data; 
          try {
            data = IKeySourceFactory.SourceData.createFromConfig(configItem);
          } catch (final Exception ex) {
            LOG.error("Could not read key source configuration with index " + index + ".", ex);
            fatal = true;
            continue;
          }
          
          // A source without an id gets one from its position, e.g. the third item becomes "<Index
          // 2>", so later log lines can name it.
          if (data.id() == null) {
            final String id = "<Index " + index + ">";
            data = new IKeySourceFactory.SourceData(id, data.sourceType(), data.cryptography(), data.confidentiality(), data.readOnly(), data.config());
          }
          LOG.debug("Read key source configuration: {}", data);
          
          // The enabled attribute defaults to true, so only an explicit false skips a source;
          // disabled items are still parsed above, so an unreadable disabled item still marks the
          // run as fatal.
          if (!configItem.getBoolean(ENABLED_KEY, true)) {
            LOG.info("Key source \"{}\" is disabled.", data.id());
          } else {
            try {
              this.addKeySource(data);
            } catch (final KeyManagementException ex) {
              LOG.error("Could not create key source: " + data, ex);
              fatal = true;
            }
          }
          
        }
      } catch (final Exception ex) {
        // Reached by unchecked exceptions outside the inner catches, such as one thrown by a
        // factory's create; it ends the loop early, so later items are not tried.
        LOG.error(ex.getMessage(), ex);
        fatal = true;
      }
      
      // An empty source list never reaches this check, so no sources at all is allowed while any
      // failed source stops startup.
      if (fatal) {
        throw new RuntimeException("Could not load all key sources. To protect email integrity, Uptrust will not be started. Please fix key sources and try again.");
      }
    }
  }
  
  /**
   * Adds a source to key management.
   *
   * @param data the data
   * @return the created source
   * @throws KeyManagementException the key management exception
   */
  public IKeySourceFactory.KeySource addKeySource(final IKeySourceFactory.SourceData data) throws KeyManagementException {
    LOG.info("Adding source to key managment: {}", data.id());
    // Null means no registered factory accepted the data.
    final IKeySourceFactory factory = this.lookupFactory(data);
    if (factory == null) {
      throw new KeyManagementException("No factory found to loud source: " + data);
    }
    
    // The factories are shared singletons, so this sets the decoder on the shared instance before
    // each create.
    if (factory instanceof INeedsPasswordDecoder needs) {
      needs.supplyPasswordDecoder(this.passwordSupplier);
    }
    
    final IKeySourceFactory.KeySource source = factory.create(data);
    // Registration happens only after create succeeds, so a failing source leaves the maps
    // untouched.
    this.addKeySource(source);
    return source;
  }
  
  /**
   * Adds a source to key management.
   *
   * @param source the source
   */
  public void addKeySource(final IKeySourceFactory.KeySource source) {
    this.fillLoadersMap(source.keyLoaders());
    this.fillStorersMap(source.keyStorers());
  }
  
  /**
   * Find matching factory.
   *
   * @param data the data
   * @return the found factory
   */
  private IKeySourceFactory lookupFactory(final IKeySourceFactory.SourceData data) {
    for (final IKeySourceFactory factory : FACTORIES) {
      if (factory.isResponsible(data)) {
        LOG.debug("Factory responsible for {}: {}", data, factory.getClass().getSimpleName());
        return factory;
      }
    }
    return null;
  }

  /**
   * Fill loaders map.
   *
   * @param createdLoaders the created loaders to add
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void fillLoadersMap(final Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> createdLoaders) {
    for (final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key : createdLoaders.keySet()) {
      // The first source for a pair creates the compound loader; each later source with the same
      // pair appends its loader, so the loaders sit in the order the sources were added.
      CompoundKeyLoader<ICryptographyKey<?>, ?> compoundLoader = this.loaders.get(key);
      if (compoundLoader == null) {
        compoundLoader = new CompoundKeyLoader((Class) key.getLeft());
        this.loaders.put(key, compoundLoader);
      }
      final IKeyLoader createdLoader = createdLoaders.get(key);
      compoundLoader.getKeyLoaders().add(createdLoader);
    }
  }
  
  /**
   * Fill storers map.
   *
   * @param createdStorers the created storers
   */
  @SuppressWarnings({"unchecked"})
  private void fillStorersMap(final Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyStorer<?, ?>> createdStorers) {
    for (final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key : createdStorers.keySet()) {
      // The first storer registered for a pair wins; a later one is only logged and dropped, so
      // source order decides where keys are stored.
      if (this.storers.containsKey(key)) {
        LOG.warn("Factory already contains a key storer for {}. Storer will not be used: {}", key, this.storers.get(key));
      } else {
        final IKeyStorer<ICryptographyKey<?>, ?> createdStorer = (IKeyStorer<ICryptographyKey<?>, ?>) createdStorers.get(key);
        this.storers.put(key, createdStorer);
      }
    }
  }

  /* (non-Javadoc)
   * @see net.brilara.uptrust.service.key.manager.factory.IKeyManagerFactory#getLoader(java.lang.Class, java.lang.Class)
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T extends ICryptographyKey<?>, U> Optional<IKeyLoader<T, U>> getLoader(final Class<T> keyType, final Class<U> forIdType) {
    // The key is the exact class pair, so a loader registered for a subtype or supertype does not
    // match and an empty Optional is returned.
    return Optional.ofNullable((CompoundKeyLoader<T, U>) this.loaders.get(Pair.of(keyType, forIdType)));
  }

  /* (non-Javadoc)
   * @see net.brilara.uptrust.service.key.manager.factory.IKeyManagerFactory#getStorer(java.lang.Class, java.lang.Class)
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T extends ICryptographyKey<?>, U> Optional<IKeyStorer<T, U>> getStorer(final Class<T> keyType, final Class<U> forIdType) {
    // Same exact-pair lookup as getLoader; when it is empty, getStorerFallback in the interface
    // supplies a static storer instead.
    return Optional.ofNullable((IKeyStorer<T, U>) this.storers.get(Pair.of(keyType, forIdType)));
  }
  
}
