package net.brilara.uptrust.service.key.fallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.security.SmimeCertificateBuilder;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.style.BCStyle;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.Extension;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.KeyUsage;
import net.brilara.thirdparty.org.bouncycastle.operator.OperatorCreationException;
import net.brilara.uptrust.service.config.converter.PasswordConverter;
import net.brilara.uptrust.service.key.source.factory.IKeySourceFactory;
import net.brilara.uptrust.service.key.source.factory.SmimeKeyStoreSourceFactory;
import net.brilara.uptrust.service.password.IPasswordDecoderSupplier;

import org.apache.commons.configuration2.ConfigurationUtils;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.BasicConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class SmimeFallbackKeySourceCreator.
 *
 */
public class SmimeFallbackKeySourceCreator {
  
  /** The Constant LOG. */
  private static final Logger LOG = LoggerFactory.getLogger(SmimeFallbackKeySourceCreator.class);
  
  /** The factory. */
  private final SmimeKeyStoreSourceFactory factory = SmimeKeyStoreSourceFactory.INSTANCE;
  
  /** The password supplier. */
  private final IPasswordDecoderSupplier passwordSupplier;

  /**
   * Instantiates a new S/MIME fallback key source creator.
   *
   * @param passwordSupplier the password supplier
   */
  public SmimeFallbackKeySourceCreator(final IPasswordDecoderSupplier passwordSupplier) {
    // The factory is a shared instance. It gets the decoder here, before any create call opens a
    // key store with an encoded password.
    this.factory.supplyPasswordDecoder(passwordSupplier);
    this.passwordSupplier = passwordSupplier;
  }

  /**
   * Creates the fallback key store if the file is not present at the configured location and returns its key source.
   *
   * @param data the data
   * @param email the email
   * @return the file key source
   * @throws GeneralSecurityException the general security exception
   * @throws ConfigurationException the configuration exception
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public IKeySourceFactory.KeySource create(final IKeySourceFactory.SourceData data,
      final String email)
          throws GeneralSecurityException, ConfigurationException, IOException {
    // Null input is rejected with a KeyManagementException, so callers only handle the checked
    // security exceptions this method declares.
    if (data == null) {
      throw new KeyManagementException("Source Data must not be null.");
    } else if (email == null) {
      throw new KeyManagementException("Email must not be null.");
    }
    
    // Validation runs on the caller's data before defaults are added. "password" has no default
    // and must be configured, while "type" and "file" may be missing.
    this.validateConfig(data);
    // From here on only usedData is used, so the file written below is the same file that
    // factory.create opens.
    final IKeySourceFactory.SourceData usedData = this.updateConfig(data);
    
    LOG.debug("Creating fallback key source for: {}", data);
    final File file = this.getKeyStoreFile(usedData);
    // A store is only generated when no file exists. An existing file is opened as it is and is
    // never overwritten or checked for a fallback entry.
    if (!file.exists()) {
      LOG.info("Key Store for fallback key not present at \"{}\". Creating new Key Store.", file.getAbsolutePath());
      // The password is decoded only on the creation path. It serves as both the store password
      // and the entry password.
      final char[] password = this.getKeyStorePassword(usedData);
      
      final KeyStore ks = this.createKeyStore(password);
      final KeyPair keyPair = this.createKeyPair();
      // The certificate names itself as issuer, so it is signed with its own key.
      final X509Certificate cert = this.createCertificate(keyPair, keyPair, email);
      LOG.info("Self-signed certificate for fallback key: {} / {}", SmimeUtil.getSubject(cert), SmimeUtil.getSerialNumber(cert));
      
      // The alias is the certificate's CN, which createCertificate always sets to "Fallback".
      ks.setKeyEntry(SmimeUtil.getRDNValue(SmimeUtil.getSubject(cert), BCStyle.CN), keyPair.getPrivate(),
          password, new Certificate[] {cert});
      
      // The store is written only after the entry is set, so the file never exists without the
      // fallback key.
      this.storeKeyStore(ks, password, file);
    }
    
    return this.factory.create(usedData);
  }
  
  /**
   * Validate config.
   *
   * @param data the data
   * @throws ConfigurationException the configuration exception
   */
  private void validateConfig(final IKeySourceFactory.SourceData data) throws ConfigurationException {
    // Checks run in this order so that config() is known to be non-null before containsKey is
    // called on it.
    if (!"keystore".equalsIgnoreCase(data.sourceType())) {
      throw new ConfigurationException("Source type must be \"keystore\".");
    } else if (!data.supportsCryptography(ECryptographyType.SMIME)) {
      throw new ConfigurationException("Cryptography must be \"SMIME\".");
    } else if (data.config() == null) {
      throw new ConfigurationException("Configuration element is not present.");
    } else if (!data.config().containsKey("password")) {
      throw new ConfigurationException("Configuration does not contain \"password\" key.");
    }
  }

  /**
   * Gets the key store file.
   *
   * @param data the data
   * @return the key store file
   */
  private File getKeyStoreFile(final IKeySourceFactory.SourceData data) {
    // Expects data from updateConfig, where "file" is always present. Without that key, getString
    // yields null and the File constructor throws.
    return new File(data.config().getString("file"));
  }

  /**
   * Gets the key store password.
   *
   * @param data the data
   * @return the key store password
   * @throws ConfigurationException the configuration exception
   */
  private char[] getKeyStorePassword(final IKeySourceFactory.SourceData data) throws ConfigurationException {
    return new PasswordConverter().from(data.config(), "password")
        .useDecoderSupplier(this.passwordSupplier)
        .get();
  }
  
  /**
   * Update config.
   *
   * @param data the data
   * @return the source data
   * @throws ConfigurationException the configuration exception
   */
  private IKeySourceFactory.SourceData updateConfig(final IKeySourceFactory.SourceData data) throws ConfigurationException {
    // The values are copied into a fresh configuration, so adding defaults never changes the
    // caller's configuration.
    final Parameters params = new Parameters();
    final BasicConfigurationBuilder<PropertiesConfiguration> builder =
        new BasicConfigurationBuilder<>(PropertiesConfiguration.class);
    final PropertiesConfiguration newConfig = builder.configure(params.basic()).getConfiguration();
    ConfigurationUtils.copy(data.config(), newConfig);
    
    // Defaults are added only when a key is absent, so configured values always win.
    if (!newConfig.containsKey("type")) {
      newConfig.addProperty("type", "PKCS12");
    }
    if (!newConfig.containsKey("file")) {
      // This relative path resolves against the process working directory.
      newConfig.addProperty("file", "./keystores/fallback/fallback.p12");
    }
    
    // Every field except the configuration is carried over unchanged.
    return new IKeySourceFactory.SourceData(data.id(), data.sourceType(), data.cryptography(),
        data.confidentiality(), data.readOnly(), ConfigurationUtils.convertToHierarchical(newConfig));
  }
  
  /**
   * Creates the key store.
   *
   * @param password the password
   * @return the key store
   * @throws GeneralSecurityException the general security exception
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private KeyStore createKeyStore(final char[] password) throws GeneralSecurityException, IOException {
    // The new store is always PKCS12, which matches the default "type" above.
    final KeyStore ks = KeyStore.getInstance("PKCS12", SecurityUtil.getProvider());
    // Loading from a null stream initialises an empty store. Without this step, setKeyEntry throws
    // a KeyStoreException.
    ks.load(null, password);
    return ks;
  }
  
  /**
   * Store key store.
   *
   * @param ks the ks
   * @param password the password
   * @param file the file
   * @throws GeneralSecurityException the general security exception
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private void storeKeyStore(final KeyStore ks, final char[] password, final File file) throws GeneralSecurityException, IOException {
    final File parent = file.getParentFile();
    // A bare file name has no parent. The result of mkdirs is not checked, so a failure shows up
    // as an exception from FileOutputStream.
    if (parent != null) {
      parent.mkdirs();
    }
    // try-with-resources flushes and closes the buffered stream, even if store fails.
    try (final OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
      ks.store(os, password);
    }
  }

  /**
   * Creates the encryption key pair.
   *
   * @return the key pair
   * @throws NoSuchAlgorithmException the no such algorithm exception
   * @throws InvalidAlgorithmParameterException the invalid algorithm parameter exception
   */
  private KeyPair createKeyPair() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // This is an EC key on the P-256 curve (secp256r1), generated with a fresh SecureRandom.
    final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("ECDH", SecurityUtil.getProvider());
    keyPairGenerator.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
    return keyPairGenerator.generateKeyPair();
  }
  
  /**
   * Creates the certificate for the key pair, signed with the signer key pair.
   *
   * @param keyPair the key pair
   * @param signerKeyPair the signer key pair
   * @param email the email
   * @return the X.509 certificate
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws GeneralSecurityException the general security exception
   */
  private X509Certificate createCertificate(final KeyPair keyPair, final KeyPair signerKeyPair, final String email)
      throws IOException, GeneralSecurityException {
    final SmimeCertificateBuilder builder = SmimeCertificateBuilder.get();
    // 9999-12-31T23:59:59Z is the latest end of validity that X.509 time encoding can represent,
    // so the fallback certificate does not expire in practice.
    builder.validTo(new Date(253402300799000L).toInstant());
    builder.commonName("Fallback");
    builder.email(email);
    
    final KeyUsage keyUsage = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyAgreement);
    // The key usage extension is marked critical and allows digital signature and key
    // agreement.
    final Extension keyUsageExt = new Extension(Extension.keyUsage, true, keyUsage.getEncoded());
    builder.addExtension(keyUsageExt);
    
    try {
      return builder.build(keyPair.getPublic(), signerKeyPair.getPrivate());
    } catch (final OperatorCreationException ex) {
      // OperatorCreationException is not a GeneralSecurityException, so it is wrapped to fit the
      // declared exceptions.
      throw new GeneralSecurityException("Could not create certificate for fallback key.", ex);
    }
  }
  
}
