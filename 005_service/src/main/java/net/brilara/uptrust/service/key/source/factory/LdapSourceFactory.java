/*
 * Builds a key source that looks up S/MIME and PGP encryption keys in an LDAP directory by e-mail
 * address. create checks that the data is meant for this factory and validates the config
 * (inherited checks plus a mandatory baseDN). It then registers one loader for each supported
 * cryptography type, under a (key class, String) pair. Each loader wraps an LDAP loader so that a
 * plain e-mail becomes an escaped equality filter on the configured attribute, which defaults to
 * "mail".
 */
package net.brilara.uptrust.service.key.source.factory;

import java.security.KeyManagementException;
import java.util.Map;
import java.util.Objects;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.loader.KeyLoaderTransformer;
import net.brilara.cryptography.key.loader.pgp.PgpLdapLoader;
import net.brilara.cryptography.key.loader.smime.SmimeLdapLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;

import org.apache.commons.lang3.tuple.Pair;

public class LdapSourceFactory extends ALdapSourceFactory {

  /**
   * Sole instance: the constructor is private, so callers can reach the factory only through this
   * field.
   */
  public static final LdapSourceFactory INSTANCE = new LdapSourceFactory();
  public static final String SOURCE_TYPE = "ldap";

  private LdapSourceFactory() {
    // Private constructor. Use the INSTANCE instead.
  }

  @Override
  public boolean isResponsible(final SourceData data) {
    // Null data yields false instead of throwing, so create reports it as a
    // KeyManagementException; the type match is exact and case-sensitive.
    return data != null
        && Objects.equals(data.sourceType(), SOURCE_TYPE);
  }

  @Override
  public KeySource create(final SourceData data) throws KeyManagementException {
    // Guards direct calls to create with data meant for another factory.
    if (!isResponsible(data)) {
      throw new KeyManagementException("The factory " + getClass().getSimpleName()
          + " cannot be used to create a key source for the given source data: " + data);
    }

    // Validation runs before any connector or loader is built, so a missing baseDN fails without
    // touching the directory.
    validateConfig(data);
    return createLoaders(data);
  }

  @SuppressWarnings("unchecked")
  private KeySource createLoaders(final SourceData data) throws KeyManagementException {
    // If neither S/MIME nor PGP is supported, the source is returned with no loaders.
    final KeySource source = new KeySource(EKeySource.STANDARD_LDAP);

    final Map<String, String> environment = getEnvironment(data.config());
    final String emailAttribute = data.config().getString("emailAttribute", "mail");

    if (data.supportsCryptography(ECryptographyType.SMIME)) {
      // S/MIME and PGP each get their own connector built from the same config, so the two loaders
      // never share one.
      final LdapConnector connector = createConnector(data.config());
      final Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> loaders =
          createSmimeLoader(connector, environment, emailAttribute);
      source.keyLoaders().putAll(loaders);
    }

    if (data.supportsCryptography(ECryptographyType.PGP)) {
      final LdapConnector connector = createConnector(data.config());
      final Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> loaders =
          createPgpLoader(connector, environment, emailAttribute);
      source.keyLoaders().putAll(loaders);
    }

    return source;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> createSmimeLoader(
      final LdapConnector connector,
      final Map<String, String> environment,
      final String emailAttribute) {
    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key =
        Pair.of(SmimeEncryptionKey.class, String.class);

    final SmimeLdapLoader ldapLoader = new SmimeLdapLoader(connector);
    ldapLoader.setEnvironment(environment);

    final IKeyLoader<?, ?> loader = KeyLoaderTransformer.create(
        (IKeyLoader) ldapLoader,
        email -> Pair.of("(" + emailAttribute + "=" + escapeFilterValue(String.valueOf(email)) + ")",
            (String) email));
    // Map.of gives an immutable one-entry map; createLoaders only copies it into the source with
    // putAll.
    return Map.of(key, loader);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> createPgpLoader(
      final LdapConnector connector,
      final Map<String, String> environment,
      final String emailAttribute) {
    final Pair<Class<? extends ICryptographyKey<?>>, Class<?>> key =
        Pair.of(PgpEncryptionKey.class, String.class);

    final PgpLdapLoader ldapLoader = new PgpLdapLoader(connector);
    ldapLoader.setEnvironment(environment);

    final IKeyLoader<?, ?> loader = KeyLoaderTransformer.create(
        (IKeyLoader) ldapLoader,
        email -> Pair.of("(" + emailAttribute + "=" + escapeFilterValue(String.valueOf(email)) + ")",
            (String) email));
    return Map.of(key, loader);
  }

  // Escapes the characters with a special meaning in LDAP search filters (RFC 4515).
  private static String escapeFilterValue(final String value) {
    // Each character is handled on its own: the five listed are replaced by a backslash and two
    // hex digits, and every other character, including non-ASCII, is copied unchanged. For
    // example, "(x)" becomes "\28x\29", and an already escaped "\2a" becomes "\5c2a".
    final StringBuilder escaped = new StringBuilder(value.length());
    for (final char c : value.toCharArray()) {
      switch (c) {
        case '\\':
          escaped.append("\\5c");
          break;
        case '*':
          escaped.append("\\2a");
          break;
        case '(':
          escaped.append("\\28");
          break;
        case ')':
          escaped.append("\\29");
          break;
        case '\0':
          escaped.append("\\00");
          break;
        default:
          escaped.append(c);
      }
    }
    return escaped.toString();
  }

  @Override
  protected void validateConfig(final SourceData data) throws KeyManagementException {
    // Inherited checks run first; only the presence of baseDN is tested here, not its value.
    super.validateConfig(data);

    if (!data.config().containsKey("baseDN")) {
      throw new KeyManagementException("Configuration is missing mandatory 'baseDN' parameter.");
    }
  }
}
