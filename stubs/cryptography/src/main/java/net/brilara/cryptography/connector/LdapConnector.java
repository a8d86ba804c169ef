// Stand-in for the mail-crypto library: a JNDI connection to an LDAP server (anonymous or simple bind, LDAPS with
// an optional trust-all socket factory) and searches below a base DN.
package net.brilara.cryptography.connector;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapConnector {
	/** Attributes that JNDI returns as bytes. */
	private static final String BINARY_ATTRIBUTES = "userSMIMECertificate userCertificate pgpKey";
	private String host;
	private int port = 389;
	private boolean ssl;
	private String dn;
	private String filter;
	private boolean disableTrustCheck;
	private String loginUser;
	private char[] loginPassword;
	private int timeout = 20000;
	private InitialDirContext context;

	public void connect() throws NamingException {
		connect(null);
	}

	/**
	 * Opens the connection, with extra JNDI environment entries (may be null).
	 */
	public synchronized void connect(final Map<String, String> environment) throws NamingException {
		disconnect();
		final Hashtable<String, Object> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, (ssl ? "ldaps://" : "ldap://") + host + ":" + port);
		env.put("java.naming.ldap.attributes.binary", BINARY_ATTRIBUTES);
		env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(timeout));
		env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(timeout));
		if (ssl) {
			env.put(Context.SECURITY_PROTOCOL, "ssl");
			if (disableTrustCheck) {
				env.put("java.naming.ldap.factory.socket", TrustAllSocketFactory.class.getName());
			}
		}
		if (loginUser != null && !loginUser.isEmpty()) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, loginUser);
			env.put(Context.SECURITY_CREDENTIALS, loginPassword == null ? "" : new String(loginPassword));
		} else {
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		}
		if (environment != null) {
			env.putAll(environment);
		}
		context = new InitialDirContext(env);
	}

	public synchronized void disconnect() {
		if (context != null) {
			try {
				context.close();
			} catch (final NamingException e) {
				// already gone
			}
			context = null;
		}
	}

	/**
	 * Searches the subtree below base (null: the connector's DN, or the root) with the filter, AND-ed with the
	 * connector's own filter if one is set.
	 */
	public synchronized List<SearchResult> search(final String base, final String searchFilter,
			final String... attributes) throws NamingException {
		return search(base, searchFilter, SearchControls.SUBTREE_SCOPE, attributes);
	}

	/** Reads the attributes of one entry. */
	public synchronized Attributes read(final String name, final String... attributes) throws NamingException {
		if (context == null) {
			throw new NamingException("Not connected to " + host);
		}
		return context.getAttributes(name, attributes);
	}

	private List<SearchResult> search(final String base, final String searchFilter, final int scope,
			final String... attributes) throws NamingException {
		if (context == null) {
			throw new NamingException("Not connected to " + host);
		}
		final SearchControls controls = new SearchControls();
		controls.setSearchScope(scope);
		controls.setReturningAttributes(attributes);
		controls.setTimeLimit(timeout);
		final String baseDn = base != null ? base : dn != null ? dn : "";
		final List<SearchResult> results = new ArrayList<>();
		final NamingEnumeration<SearchResult> found = context.search(baseDn, combine(searchFilter), controls);
		try {
			while (found.hasMore()) {
				results.add(found.next());
			}
		} finally {
			found.close();
		}
		return results;
	}

	private String combine(final String searchFilter) {
		if (filter == null || filter.isBlank()) {
			return searchFilter;
		}
		final String own = filter.trim().startsWith("(") ? filter.trim() : "(" + filter.trim() + ")";
		return searchFilter == null ? own : "(&" + own + searchFilter + ")";
	}

	public String getHost() {
		return host;
	}

	public void setHost(final String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(final int port) {
		this.port = port;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(final boolean ssl) {
		this.ssl = ssl;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(final String dn) {
		this.dn = dn;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(final String filter) {
		this.filter = filter;
	}

	public void setDisableTrustCheck(final boolean disableTrustCheck) {
		this.disableTrustCheck = disableTrustCheck;
	}

	public void setLoginUser(final String loginUser) {
		this.loginUser = loginUser;
	}

	public void setLoginPassword(final char[] loginPassword) {
		this.loginPassword = loginPassword;
	}

	public void setTimeout(final int timeout) {
		this.timeout = timeout;
	}

	@Override
	public String toString() {
		return (ssl ? "ldaps://" : "ldap://") + host + ":" + port + (dn != null ? "/" + dn : "");
	}
}
