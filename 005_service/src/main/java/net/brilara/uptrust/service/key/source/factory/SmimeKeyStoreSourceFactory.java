/*
 * Builds an S/MIME key source over a Java key store or a PKCS7 certificate bundle described by a
 * configuration node. create checks isResponsible, then validateConfig, then loads the store from
 * a file or else a URL. It then registers loaders and storers in maps keyed by the pair (key
 * class, lookup-id class). The encryption entry keyed by String is registered for every source,
 * and the decryption and signing entries only when private confidentiality is supported and the
 * store is not PKCS7. The password decoder set through supplyPasswordDecoder lives on the shared
 * singleton and is read whenever a non-PKCS7 store's password is converted.
 */
package net.brilara.uptrust.service.key.source.factory;

import java.io.File;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.brilara.cryptography.enums.EConfidentiality;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.key.source.AResourceKeySource;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.KeyStoreKeySource;
import net.brilara.cryptography.key.source.P7bKeyStoreKeySource;
import net.brilara.cryptography.key.source.bridge.KeyStoreBridge;
import net.brilara.cryptography.key.source.loader.SmimeDecryptionKeyLoader;
import net.brilara.cryptography.key.source.loader.SmimeEncryptionKeyLoader;
import net.brilara.cryptography.key.source.loader.SmimeSignKeyLoader;
import net.brilara.cryptography.key.source.storer.SmimeDecryptionKeyStorer;
import net.brilara.cryptography.key.source.storer.SmimeEncryptionKeyStorer;
import net.brilara.cryptography.key.source.storer.SmimeSignKeyStorer;
import net.brilara.cryptography.key.storer.IKeyStorer;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyAgreeRecipientId;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientId;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientId;
import net.brilara.uptrust.service.config.converter.PasswordConverter;
import net.brilara.uptrust.service.key.manager.factory.INeedsPasswordDecoder;
import net.brilara.uptrust.service.password.IPasswordDecoderSupplier;

import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration;
import org.apache.commons.lang3.tuple.Pair;

public class SmimeKeyStoreSourceFactory extends AResourceSourceFactory implements INeedsPasswordDecoder {

  /**
   * The constructor is private, so this is the only instance, and every caller shares its
   * passwordSupplier field.
   */
  public static final SmimeKeyStoreSourceFactory INSTANCE = new SmimeKeyStoreSourceFactory();

  /**
   * Compared with Objects.equals, so the match is exact and case-sensitive, and a null source type
   * never matches.
   */
  public static final String SOURCE_TYPE = "keystore";

  /**
   * Configuration keys read from the node returned by data.config().
   */
  private static final String PASSWORD_KEY = "password";
  private static final String TYPE_KEY = "type";

  /**
   * Null until supplyPasswordDecoder runs; it is replaced, not merged, on each later call.
   */
  private IPasswordDecoderSupplier passwordSupplier;

  private SmimeKeyStoreSourceFactory() {
  }

  @Override
  public boolean isResponsible(final SourceData data) {
    // A null input yields false rather than an exception, so create reports it through its own
    // KeyManagementException. Rejecting UNDEFINED here means the UNDEFINED branch of
    // validateConfig cannot be reached through create.
    return data != null
        && Objects.equals(data.sourceType(), SOURCE_TYPE)
        && data.supportsCryptography(ECryptographyType.SMIME)
        && data.confidentiality() != EConfidentiality.UNDEFINED;
  }

  @Override
  public KeySource create(final SourceData data) throws KeyManagementException {
    if (!isResponsible(data)) {
      throw new KeyManagementException("The factory " + getClass().getSimpleName() + " cannot be used to create a key source for the given source data: " + data);
    }
    // Validation runs before any I/O, so a missing type or password is reported without touching
    // the file or URL.
    validateConfig(data);
    // A type of "PKCS7", in any case such as "pkcs7", selects the P7B reader; any other value,
    // such as "PKCS12", is passed unchanged to the key store loader.
    return createKeySource(isP7bKeyStore(data)
        ? loadP7bStore(data.config())
        : loadKeyStore(data.config()), data);
  }

  /**
   * A read-only source gets loaders but an empty storer map. A PKCS7 or public-only source gets
   * just the String-keyed encryption loader, plus the matching storer when writable.
   */
  private KeySource createKeySource(final AResourceKeySource<KeyStore> keyStoreSource, final SourceData data) {
    final KeySource keySource = new KeySource(EKeySource.KEYSTORE);

    keySource.keyLoaders().putAll(createPublicLoaders(keyStoreSource));
    // P7B stores only carry certificates, so no private keys are loaded or stored for them
    if (data.supportsConfidentiality(EConfidentiality.PRIVATE) && !isP7bKeyStore(data)) {
      keySource.keyLoaders().putAll(createPrivateLoaders(keyStoreSource));
    }

    if (!data.readOnly()) {
      keySource.keyStorers().putAll(createPublicStorers(keyStoreSource));
      if (data.supportsConfidentiality(EConfidentiality.PRIVATE) && !isP7bKeyStore(data)) {
        keySource.keyStorers().putAll(createPrivateStorers(keyStoreSource));
      }
    }

    return keySource;
  }

  private boolean isP7bKeyStore(final SourceData data) {
    // getString gives null for a missing key and equalsIgnoreCase(null) is false, but
    // validateConfig has already required the type by this point.
    return "PKCS7".equalsIgnoreCase(data.config().getString(TYPE_KEY));
  }

  /**
   * Holds one entry: encryption keys are looked up by a String id.
   */
  private Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> createPublicLoaders(final IKeySource<KeyStore> source) {
    final Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> loaders = new HashMap<>();

    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key = Pair.of(SmimeEncryptionKey.class, String.class);
    loaders.put(key, new SmimeEncryptionKeyLoader(source, KeyStoreBridge.getLoaderBridgeForEncryption()));

    return loaders;
  }

  private Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> createPrivateLoaders(final IKeySource<KeyStore> source) {
    final Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> loaders = new HashMap<>();

    // One decryption loader instance is registered under three id classes, so a lookup keyed by
    // the general RecipientId class or by either specific class reaches the same object.
    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key1a = Pair.of(SmimeDecryptionKey.class, RecipientId.class);
    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key1b = Pair.of(SmimeDecryptionKey.class, KeyTransRecipientId.class);
    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key1c = Pair.of(SmimeDecryptionKey.class, KeyAgreeRecipientId.class);
    final SmimeDecryptionKeyLoader loader = new SmimeDecryptionKeyLoader(source, KeyStoreBridge.getLoaderBridgeForDecryption());
    loaders.put(key1a, loader);
    loaders.put(key1b, loader);
    loaders.put(key1c, loader);

    // Signing keys, like encryption keys, are looked up by String.
    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key2 = Pair.of(SmimeSignKey.class, String.class);
    loaders.put(key2, new SmimeSignKeyLoader(source, KeyStoreBridge.getLoaderBridgeForSigning()));

    return loaders;
  }

  /**
   * Mirrors createPublicLoaders, but with storers using the storer bridge for encryption.
   */
  private Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyStorer<?, ?>> createPublicStorers(final AResourceKeySource<KeyStore> source) {
    final Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyStorer<?, ?>> storers = new HashMap<>();

    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key = Pair.of(SmimeEncryptionKey.class, String.class);
    storers.put(key, new SmimeEncryptionKeyStorer(source, KeyStoreBridge.getStorerBridgeForEncryption()));

    return storers;
  }

  private Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyStorer<?, ?>> createPrivateStorers(final AResourceKeySource<KeyStore> source) {
    final Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyStorer<?, ?>> storers = new HashMap<>();

    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key1a = Pair.of(SmimeDecryptionKey.class, RecipientId.class);
    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key1b = Pair.of(SmimeDecryptionKey.class, KeyTransRecipientId.class);
    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key1c = Pair.of(SmimeDecryptionKey.class, KeyAgreeRecipientId.class);
    // As with the loaders, one storer instance serves all three recipient id classes.
    final SmimeDecryptionKeyStorer storer = new SmimeDecryptionKeyStorer(source, KeyStoreBridge.getStorerBridgeForDecryption());
    storers.put(key1a, storer);
    storers.put(key1b, storer);
    storers.put(key1c, storer);

    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key2 = Pair.of(SmimeSignKey.class, String.class);
    storers.put(key2, new SmimeSignKeyStorer(source, KeyStoreBridge.getStorerBridgeForSigning()));

    return storers;
  }

  private KeyStoreKeySource loadKeyStore(final ImmutableHierarchicalConfiguration config) throws KeyManagementException {
    try {
      // Reads the "password" entry through the shared decoder and passes null to get as the
      // fallback. A missing entry is only accepted for sources without private confidentiality.
      final char[] password = new PasswordConverter()
          .from(config, PASSWORD_KEY)
          .useDecoderSupplier(passwordSupplier)
          .get(null);
      final KeyStoreKeySource source;
      // A configured file wins over a URL; only when getFile is empty is the URL consulted.
      final Optional<File> file = getFile(config);
      if (file.isPresent()) {
        source = new KeyStoreKeySource(file.get(), config.getString(TYPE_KEY), password);
      } else {
        source = new KeyStoreKeySource(getUrl(config).get(), config.getString(TYPE_KEY), password);
      }
      // Loading happens eagerly here, so an unreadable store or wrong password fails create
      // instead of a later key lookup.
      source.load();
      return source;
    } catch (final Exception e) {
      // Any failure while reading the password, resolving the location or loading is rethrown as
      // KeyManagementException, with the original kept as cause.
      throw new KeyManagementException("Could not load key store. Error message: " + e.getMessage(), e);
    }
  }

  /**
   * No password or type is passed, since the PKCS7 reader takes only a location.
   */
  private P7bKeyStoreKeySource loadP7bStore(final ImmutableHierarchicalConfiguration config) throws KeyManagementException {
    try {
      final P7bKeyStoreKeySource source;
      final Optional<File> file = getFile(config);
      if (file.isPresent()) {
        source = new P7bKeyStoreKeySource(file.get());
      } else {
        source = new P7bKeyStoreKeySource(getUrl(config).get());
      }
      source.load();
      return source;
    } catch (final Exception e) {
      throw new KeyManagementException("Could not load P7B. Error message: " + e.getMessage(), e);
    }
  }

  @Override
  protected void validateConfig(final SourceData data) throws KeyManagementException {
    // The base checks run first, so their errors take precedence over the type and password checks
    // below.
    super.validateConfig(data);
    if (!data.config().containsKey(TYPE_KEY)) {
      throw new KeyManagementException("Configuration is missing mandatory '" + TYPE_KEY + "' parameter.");
    } else if (data.confidentiality() == EConfidentiality.UNDEFINED) {
      throw new KeyManagementException("Confidentiality must bei either 'PUBLIC', 'PRIVATE' or 'BOTH' but was: " + data.confidentiality());
    } else if (data.supportsConfidentiality(EConfidentiality.PRIVATE) && !data.config().containsKey(PASSWORD_KEY)) {
      throw new KeyManagementException("Configuration is missing mandatory '" + PASSWORD_KEY + "' parameter.");
    }
  }

  @Override
  public void supplyPasswordDecoder(final IPasswordDecoderSupplier supplier) {
    // Affects every later loadKeyStore call on the singleton, including those made for factories
    // obtained earlier through INSTANCE.
    passwordSupplier = supplier;
  }

}
