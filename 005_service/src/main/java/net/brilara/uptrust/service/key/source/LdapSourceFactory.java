package net.brilara.uptrust.service.key.source;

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

/**
 * LDAP {@link KeySource} factory class. Allows to create {@link KeySource} instances to
 * read {@link ICryptographyKey} from standard {@link LdapConnector} LDAP connections for
 * different {@link ECryptographyType}s.<br><br>
 *
 * To be able to create an appropriate {@link KeySource} each of the following
 * parameters must be contained in the {@link SourceData} provided to
 * {@link #create(SourceData)}:<br><br>
 *
 * <ul>
 *   <li><b>baseDN:</b> Search base of your organization (e.g. "o=acme" for the example "ACME
 *   corporation" organization or "dc=acme,dc=com" - both are valid LDAP structures)</li>
 *   <li><b>emailAttribute(*):</b> email address attribute of the LDAP entries in case it differs
 *   from "mail" as provided by default</li>
 * </ul><br>
 *
 * Feel free to also provide all configuration parameters listed in
 * {@link ALdapSourceFactory#getEnvironment(ImmutableHierarchicalConfiguration)}.<br><br>
 *
 * (*) Optional parameter
 */
public class LdapSourceFactory extends ALdapSourceFactory {

	/**
	 * The only instance, since the constructor is private.
	 */
	public static final LdapSourceFactory INSTANCE = new LdapSourceFactory();

	/**
	 * Private constructor to disallow creating new objects.
	 */
	private LdapSourceFactory() {
	}

	@Override
	public boolean isResponsible(final SourceData data) {
		// Accepts only source type "ldap" that serves the public side; null data yields false
		// rather than an exception.
		return (data != null)
			&& Objects.equals(data.sourceType(), "ldap")
			&& data.supportsConfidentiality(EConfidentiality.PUBLIC);
	}

	@Override
	public KeySource create(final SourceData data) throws KeyManagementException {
		if (!isResponsible(data)) {
			throw new KeyManagementException("The factory " + getClass().getSimpleName()
				+ " cannot be used to create a key source for the given source data: " + data);
		}

		// Validation runs before any connector is built, so a missing 'baseDN' fails without
		// opening anything.
		validateConfig(data);
		return createLoaders(data);
	}

	private KeySource createLoaders(final SourceData data) throws KeyManagementException {
		// If neither S/MIME nor PGP is supported, this source is returned with no loaders.
		var source = new KeySource(EKeySource.STANDARD_LDAP);
		var environment = getEnvironment(data.config());
		var emailAttribute = data.config().getString("emailAttribute", "mail");

		if (data.supportsCryptography(ECryptographyType.SMIME)) {
			// Each cryptography type gets its own connector, so the S/MIME and PGP loaders never
			// share one.
			var connector = createConnector(data.config());
			source.keyLoaders().putAll(createSmimeLoader(connector, environment, emailAttribute));
		}
		if (data.supportsCryptography(ECryptographyType.PGP)) {
			var connector = createConnector(data.config());
			source.keyLoaders().putAll(createPgpLoader(connector, environment, emailAttribute));
		}
		return source;
	}

	private Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> createSmimeLoader(
		final LdapConnector connector, final Map<String, String> environment, final String emailAttribute) {
		var key = Pair.<Class<? extends ICryptographyKey<?>>, Class<?>>of(
			SmimeEncryptionKey.class, String.class);
		var ldapLoader = new SmimeLdapLoader(connector);
		ldapLoader.setEnvironment(environment);
		// The email is escaped before it goes into the filter. With the default attribute, "a*b@x"
		// becomes "(mail=a\2ab@x)". The raw email is passed on as the second element.
		IKeyLoader<?, ?> loader = KeyLoaderTransformer
			.create((IKeyLoader) ldapLoader,
				email -> Pair.of("(" + emailAttribute + "=" + escapeFilterValue(String.valueOf(email)) + ")",
					(String) email));
		return Map.of(key, loader);
	}

	private Map<Pair<Class<? extends ICryptographyKey<?>>, Class<?>>, IKeyLoader<?, ?>> createPgpLoader(
		final LdapConnector connector, final Map<String, String> environment, final String emailAttribute) {
		var key = Pair.<Class<? extends ICryptographyKey<?>>, Class<?>>of(
			PgpEncryptionKey.class, String.class);
		var ldapLoader = new PgpLdapLoader(connector);
		ldapLoader.setEnvironment(environment);
		IKeyLoader<?, ?> loader = KeyLoaderTransformer
			.create((IKeyLoader) ldapLoader,
				email -> Pair.of("(" + emailAttribute + "=" + escapeFilterValue(String.valueOf(email)) + ")",
					(String) email));
		return Map.of(key, loader);
	}

	/**
	 * Escapes the characters with a special meaning in LDAP search filters (RFC 4515).
	 */
	private static String escapeFilterValue(final String value) {
		// Each listed character becomes a backslash plus two hex digits, and all others are copied
		// as they are. For example, "a(b)" gives "a\28b\29" and an empty value gives "". The
		// initial capacity is only a hint, since the output can be longer than the input.
		var escaped = new StringBuilder(value.length());
		for (var c : value.toCharArray()) {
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
		super.validateConfig(data);

		// Runs after the parent checks. Only the key's presence is tested here.
		if (!data.config().containsKey("baseDN")) {
			throw new KeyManagementException("Configuration is missing mandatory 'baseDN' parameter.");
		}
	}

}
