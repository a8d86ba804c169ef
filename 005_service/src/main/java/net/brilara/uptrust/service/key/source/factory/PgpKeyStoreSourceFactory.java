/*
 * Builds a PGP key source from a key ring file or URL, split by confidentiality. For PUBLIC it
 * loads a public ring and registers encryption and validation loaders. For PRIVATE it decodes the
 * configured password, loads a secret ring, checks that the password unlocks a protected key, and
 * registers encryption, decryption, signing and validation loaders. Storers are added only when
 * the source is not read-only. The password decoder supplier lives on the shared singleton and
 * must be set through supplyPasswordDecoder before create builds a PRIVATE source.
 */
package net.brilara.uptrust.service.key.source.factory;

import java.io.File;
import java.security.KeyManagementException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.brilara.cryptography.enums.EConfidentiality;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.PublicKeyRingKeySource;
import net.brilara.cryptography.key.source.SecretKeyRingKeySource;
import net.brilara.cryptography.key.source.bridge.PublicKeyRingBridge;
import net.brilara.cryptography.key.source.bridge.SecretKeyRingBridge;
import net.brilara.cryptography.key.source.loader.PgpDecryptionKeyLoader;
import net.brilara.cryptography.key.source.loader.PgpEncryptionKeyLoader;
import net.brilara.cryptography.key.source.loader.PgpSignKeyLoader;
import net.brilara.cryptography.key.source.loader.PgpValidationKeyLoader;
import net.brilara.cryptography.key.source.storer.PgpEncryptionKeyStorer;
import net.brilara.cryptography.key.source.storer.PgpSignKeyStorer;
import net.brilara.cryptography.key.storer.IKeyStorer;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import net.brilara.uptrust.service.config.converter.PasswordConverter;
import net.brilara.uptrust.service.key.manager.factory.INeedsPasswordDecoder;
import net.brilara.uptrust.service.password.IPasswordDecoderSupplier;

import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.tuple.Pair;

public class PgpKeyStoreSourceFactory extends AResourceSourceFactory
    implements INeedsPasswordDecoder {

  /**
   * Singleton, so the decoder supplier set on it is shared by every caller, and the last one
   * supplied wins.
   */
  public static final PgpKeyStoreSourceFactory INSTANCE = new PgpKeyStoreSourceFactory();
  public static final String SOURCE_TYPE = "keystore";
  private static final String PASSWORD_KEY = "password";
  /**
   * Stays null until supplyPasswordDecoder is called; it is handed unchanged to PasswordConverter.
   */
  private IPasswordDecoderSupplier passwordSupplier;

  private PgpKeyStoreSourceFactory() {
    // Private constructor. Use the INSTANCE instead.
  }

  @Override
  public boolean isResponsible(final SourceData data) {
    // Data with UNDEFINED confidentiality is not this factory's, so create throws the
    // responsibility error before validateConfig runs.
    return data != null
        && Objects.equals(data.sourceType(), SOURCE_TYPE)
        && data.supportsCryptography(ECryptographyType.PGP)
        && data.confidentiality() != EConfidentiality.UNDEFINED;
  }

  @Override
  public KeySource create(final SourceData data) throws KeyManagementException {
    if (!isResponsible(data)) {
      throw new KeyManagementException("The factory " + getClass().getSimpleName()
          + " cannot be used to create a key source for the given source data: " + data);
    }

    validateConfig(data);
    return createKeySource(data);
  }

  private KeySource createKeySource(final SourceData data) throws KeyManagementException {
    final KeySource keySource = new KeySource(EKeySource.KEYSTORE);

    // The PUBLIC and PRIVATE blocks are independent; data that supports both runs both, one after
    // the other.
    if (data.supportsConfidentiality(EConfidentiality.PUBLIC)) {
      final PublicKeyRingKeySource publicKeySource = loadPublicKeySource(data.config());

      final Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> publicLoaders =
          createPublicLoaders(publicKeySource);
      keySource.keyLoaders().putAll(publicLoaders);

      // Read-only sources get loaders only, so no key can be written back to the ring.
      if (!data.readOnly()) {
        final Map<? extends Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, ? extends IKeyStorer<?, ?>> publicStorers =
            createPublicStorers(publicKeySource);
        keySource.keyStorers().putAll(publicStorers);
      }
    }

    if (data.supportsConfidentiality(EConfidentiality.PRIVATE)) {
      final char[] password;
      try {
        // The password is decoded before the secret ring is loaded; a decoding failure is wrapped
        // as a KeyManagementException.
        password = new PasswordConverter()
            .from(data.config(), PASSWORD_KEY)
            .useDecoderSupplier(passwordSupplier)
            .get();
      } catch (ConfigurationException e) {
        throw new KeyManagementException("Could not decrypt login password.", e);
      }

      final SecretKeyRingKeySource secretKeySource = loadSecretKeySource(data.config());
      // Checking the password before any secret loader is registered makes a wrong password fail
      // creation, instead of failing at the first decryption or signing.
      verifySecretKeyPassphrase(
          secretKeySource.getSource(),
          password);

      final Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> secretLoaders =
          createSecretLoaders(secretKeySource, password);
      // When PUBLIC also ran, putAll replaces the public-ring loaders under the shared keys
      // (PgpEncryptionKey with String, and PgpValidationKey with Long) with secret-ring ones.
      keySource.keyLoaders().putAll(secretLoaders);

      if (!data.readOnly()) {
        final Map<? extends Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, ? extends IKeyStorer<?, ?>> secretStorers =
            createSecretStorers(secretKeySource);
        keySource.keyStorers().putAll(secretStorers);
      }
    }

    return keySource;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> createPublicLoaders(
      final PublicKeyRingKeySource source
  ) {
    final Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> loaders =
        new HashMap<>();

    // Encryption keys are looked up by a String value, validation keys by a Long value.
    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key1 =
        Pair.of(PgpEncryptionKey.class, String.class);
    loaders.put(
        key1,
        new PgpEncryptionKeyLoader(
            (IKeySource) source,
            PublicKeyRingBridge.getLoaderBridgeForEncryption()));

    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key2 =
        Pair.of(PgpValidationKey.class, Long.class);
    loaders.put(
        key2,
        new PgpValidationKeyLoader(
            (IKeySource) source,
            PublicKeyRingBridge.getLoaderBridgeForValidation()));

    return loaders;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> createSecretLoaders(
      final SecretKeyRingKeySource source,
      final char[] password
  ) {
    final Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> loaders =
        new HashMap<>();

    // The same four lookup keys as the public loaders, plus decryption and signing, whose bridges
    // need the password.
    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key1 =
        Pair.of(PgpEncryptionKey.class, String.class);
    loaders.put(
        key1,
        new PgpEncryptionKeyLoader(
            (IKeySource) source,
            SecretKeyRingBridge.getLoaderBridgeForEncryption()));

    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key2 =
        Pair.of(PgpDecryptionKey.class, Long.class);
    loaders.put(
        key2,
        new PgpDecryptionKeyLoader(
            (IKeySource) source,
            SecretKeyRingBridge.getLoaderBridgeForDecryption(password)));

    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key3 =
        Pair.of(PgpSignKey.class, String.class);
    loaders.put(
        key3,
        new PgpSignKeyLoader(
            (IKeySource) source,
            SecretKeyRingBridge.getLoaderBridgeForSigning(password)));

    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key4 =
        Pair.of(PgpValidationKey.class, Long.class);
    loaders.put(
        key4,
        new PgpValidationKeyLoader(
            (IKeySource) source,
            SecretKeyRingBridge.getLoaderBridgeForValidation()));

    return loaders;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private Map<? extends Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, ? extends IKeyStorer<?, ?>>
      createPublicStorers(final PublicKeyRingKeySource source) {
    // The public ring can only store encryption keys.
    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key =
        Pair.of(PgpEncryptionKey.class, String.class);
    return Map.of(
        key,
        new PgpEncryptionKeyStorer(
            (IKeySource) source,
            PublicKeyRingBridge.getStorerBridgeForEncryption()));
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private Map<? extends Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, ? extends IKeyStorer<?, ?>>
      createSecretStorers(final SecretKeyRingKeySource source) {
    // The secret ring can only store signing keys.
    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key =
        Pair.of(PgpSignKey.class, String.class);
    return Map.of(
        key,
        new PgpSignKeyStorer(
            (IKeySource) source,
            SecretKeyRingBridge.getStorerBridgeForSigning()));
  }

  private PublicKeyRingKeySource loadPublicKeySource(
      final ImmutableHierarchicalConfiguration config
  ) throws KeyManagementException {
    try {
      // A configured file takes priority; otherwise the URL from the config is used.
      final Optional<File> file = getFile(config);
      final PublicKeyRingKeySource source;
      if (file.isPresent()) {
        source = new PublicKeyRingKeySource(file.get());
      } else {
        source = new PublicKeyRingKeySource(getUrl(config).get());
      }
      // The ring must be loaded here, before any loader or storer reads from the source.
      source.load();

      return source;
    } catch (Exception e) {
      throw new KeyManagementException(
          "Could not load public PGP key ring. Error message: " + e.getMessage(), e);
    }
  }

  private SecretKeyRingKeySource loadSecretKeySource(
      final ImmutableHierarchicalConfiguration config
  ) throws KeyManagementException {
    try {
      final Optional<File> file = getFile(config);
      final SecretKeyRingKeySource source;
      if (file.isPresent()) {
        source = new SecretKeyRingKeySource(file.get());
      } else {
        source = new SecretKeyRingKeySource(getUrl(config).get());
      }
      source.load();

      return source;
    } catch (Exception e) {
      throw new KeyManagementException(
          "Could not load secret PGP key ring. Error message: " + e.getMessage(), e);
    }
  }

  private void verifySecretKeyPassphrase(
      final PGPSecretKeyRingCollection collection,
      final char[] password
  ) throws KeyManagementException {
    // Counts keys that really need the password, so a ring with no protected keys can pass.
    int protectedKeyCount = 0;
    PGPException lastFailure = null;

    final Iterator<PGPSecretKeyRing> ringIt = collection.getKeyRings();

    while (ringIt.hasNext()) {
      final Iterator<PGPSecretKey> keyIt = ringIt.next().getSecretKeys();

      while (keyIt.hasNext()) {
        final PGPSecretKey secretKey = keyIt.next();
        // An S2K usage of 0 means the private key is stored unprotected.
        if (secretKey.isPrivateKeyEmpty() || secretKey.getS2KUsage() == 0) {
          // Keys without private material, or stored unprotected, don't count and aren't tried.
          continue;
        }

        protectedKeyCount++;

        try {
          PgpUtil.extractPrivateKey(secretKey, password);
          // One protected key that unlocks is enough; the other keys are not checked against the
          // password.
          return;
        } catch (PGPException e) {
          lastFailure = e;
        }
      }
    }

    // An empty ring, or one with only unprotected keys, passes with any password.
    if (protectedKeyCount == 0) {
      return;
    }

    // Carries the failure from the last protected key tried. For example, with an unprotected key
    // A and a protected key B that rejects the password, the count is 1 and B's exception is the
    // cause.
    throw new KeyManagementException(
        "Could not unlock PGP secret key with the provided password.", lastFailure);
  }

  @Override
  protected void validateConfig(final SourceData data) throws KeyManagementException {
    super.validateConfig(data);

    if (data.confidentiality() == EConfidentiality.UNDEFINED) {
      throw new KeyManagementException("Confidentiality must bei either "
          + "'PUBLIC', 'PRIVATE' or 'BOTH' but was: " + data.confidentiality());
    }

    // A password is required only when private keys are used; public-only sources may omit it.
    if (data.supportsConfidentiality(EConfidentiality.PRIVATE)
        && !data.config().containsKey(PASSWORD_KEY)) {
      throw new KeyManagementException(
          "Configuration is missing mandatory 'password' parameter.");
    }
  }

  @Override
  public void supplyPasswordDecoder(final IPasswordDecoderSupplier supplier) {
    // Overwrites any earlier supplier without a null check; it takes effect for PRIVATE sources
    // created afterwards.
    this.passwordSupplier = supplier;
  }
}
