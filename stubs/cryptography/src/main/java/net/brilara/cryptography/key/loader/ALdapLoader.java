// Stand-in for the mail-crypto library: the common part of the LDAP key loaders. The id is a pair of a complete
// search filter (may be null) and the e-mail address; each lookup opens and closes its own connection.
package net.brilara.cryptography.key.loader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.util.MessageUtil;

import org.apache.commons.lang3.tuple.Pair;

public abstract class ALdapLoader<T extends ICryptographyKey<?>> extends AKeyLoader<T, Pair<String, String>> {
	private final LdapConnector connector;
	private Map<String, String> environment;

	protected ALdapLoader(final Class<T> keyType, final LdapConnector connector) {
		super(keyType);
		this.connector = connector;
	}

	/** Extra JNDI environment entries (may be null). */
	public void setEnvironment(final Map<String, String> environment) {
		this.environment = environment;
	}

	@Override
	protected T load(final Pair<String, String> forId) throws Exception {
		final String email = MessageUtil.toEmail(forId.getRight());
		synchronized (connector) {
			connector.connect(environment);
			try {
				return find(connector, forId.getLeft(), email);
			} finally {
				connector.disconnect();
			}
		}
	}

	/**
	 * Looks the key up over the open connection; filter may be null.
	 */
	protected abstract T find(LdapConnector connector, String filter, String email) throws Exception;

	/** The values of the named attributes (with or without ";binary") as bytes. */
	protected static List<byte[]> values(final SearchResult result, final String... names) throws NamingException {
		final List<byte[]> values = new ArrayList<>();
		final NamingEnumeration<? extends Attribute> attributes = result.getAttributes().getAll();
		while (attributes.hasMore()) {
			final Attribute attribute = attributes.next();
			final String id = attribute.getID().toLowerCase(Locale.ROOT).replace(";binary", "");
			boolean wanted = false;
			for (final String name : names) {
				wanted |= id.equals(name.toLowerCase(Locale.ROOT).replace(";binary", ""));
			}
			if (!wanted) {
				continue;
			}
			for (int i = 0; i < attribute.size(); i++) {
				final Object value = attribute.get(i);
				if (value instanceof final byte[] bytes) {
					values.add(bytes);
				} else if (value != null) {
					values.add(value.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	/** Escapes a value for an LDAP search filter (RFC 4515). */
	protected static String escape(final String value) {
		final StringBuilder escaped = new StringBuilder(value.length());
		for (final char c : value.toCharArray()) {
			switch (c) {
			case '\\' -> escaped.append("\\5c");
			case '*' -> escaped.append("\\2a");
			case '(' -> escaped.append("\\28");
			case ')' -> escaped.append("\\29");
			case '\0' -> escaped.append("\\00");
			default -> escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
