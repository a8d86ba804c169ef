/*
 * Builds LDAP connectors from a hierarchical configuration for key source factories that read keys
 * from a directory. createConnector applies the base DN, filter and trust-check settings, then
 * authentication, then host, SSL and port taken from hostURL. validateConfig checks the mandatory
 * URL and, unless disabled, opens and closes a test connection built the same way. getEnvironment
 * copies entries under env into a plain map. The supplier set through supplyPasswordDecoder is
 * handed to the password converter that decodes the simple-auth login password.
 */
package net.brilara.uptrust.service.key.source;

import java.net.URL;
import java.security.KeyManagementException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.uptrust.service.config.converter.PasswordConverter;
import net.brilara.uptrust.service.config.converter.UrlConverter;
import net.brilara.uptrust.service.key.manager.factory.INeedsPasswordDecoder;
import net.brilara.uptrust.service.password.IPasswordDecoderSupplier;

import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;

public abstract class ALdapSourceFactory implements IKeySourceFactory, INeedsPasswordDecoder {
	protected static final String HOST_URL_KEY = "hostURL";
	protected static final String BASE_DN_KEY = "baseDN";
	protected static final String FILTER_KEY = "filter";
	protected static final String MAIL_ATTRIBUTE_KEY = "emailAttribute";
	protected static final String DISABLE_TRUST_CHECK_KEY = "disableTrustCheck";
	protected static final String AUTH_TYPE_KEY = "auth.type";
	protected static final String AUTH_USER_KEY = "auth.user";
	protected static final String AUTH_PASSWORD_KEY = "auth.password";
	protected static final String NO_AUTH_VALUE = "none";
	protected static final String SIMPLE_AUTH_VALUE = "simple";
	protected static final String ENVIRONMENT_KEY = "env";
	protected static final String DISABLE_CONNECTION_CHECK_KEY = "disableConnectionCheck";

	/**
	 * Stays null until supplyPasswordDecoder runs and is passed on as is to the password
	 * converter.
	 */
	private IPasswordDecoderSupplier passwordSupplier;

	/**
	 * Runs base settings, then authentication, then host, so an unknown auth.type or an
	 * undecodable password throws before hostURL is parsed.
	 */
	protected LdapConnector createConnector(ImmutableHierarchicalConfiguration config) throws KeyManagementException {
		final LdapConnector connector = new LdapConnector();
		configureConnectorBase(config, connector);
		configureConnectorAuth(config, connector);
		configureConnectorHost(config, connector);
		return connector;
	}

	private void configureConnectorBase(ImmutableHierarchicalConfiguration config, final LdapConnector connector) {
		// A missing baseDN or filter leaves null on the connector, and trust checking stays on
		// unless disableTrustCheck is true.
		connector.setDn(config.getString(BASE_DN_KEY, null));
		connector.setFilter(config.getString(FILTER_KEY, null));
		connector.setDisableTrustCheck(config.getBoolean(DISABLE_TRUST_CHECK_KEY, false));
	}

	private void configureConnectorHost(ImmutableHierarchicalConfiguration config, final LdapConnector connector)
			throws KeyManagementException {
		final URL url = toUrl(config.getString(HOST_URL_KEY));
		connector.setHost(url.getHost());
		// Any scheme ending in s counts as SSL, so ldaps gives true and ldap false.
		connector.setSsl(url.getProtocol().endsWith("s"));
		connector.setPort(url.getPort() != -1 ? url.getPort() : (connector.isSsl() ? 636 : 389));
	}

	private void configureConnectorAuth(ImmutableHierarchicalConfiguration config, final LdapConnector connector)
			throws KeyManagementException {
		// A missing auth.type falls back to none, which sets no credentials.
		switch (config.getString(AUTH_TYPE_KEY, NO_AUTH_VALUE)) {
		case NO_AUTH_VALUE:
			break;
		case SIMPLE_AUTH_VALUE:
			char[] loginPassword;
			try {
				// A ConfigurationException from decoding auth.password is rethrown as a
				// KeyManagementException.
				loginPassword = new PasswordConverter().from(config, AUTH_PASSWORD_KEY)
						.useDecoderSupplier(getSuppliedPasswordDecoder()).get();
			} catch (ConfigurationException e) {
				throw new KeyManagementException("Could not decrypt login password.", e);
			}
			connector.setLoginUser(config.getString(AUTH_USER_KEY));
			connector.setLoginPassword(loginPassword);
			break;
		default:
			// Any other value, for example sasl, is rejected and the message lists both allowed
			// values.
			throw new KeyManagementException("Unknown authorization value in \"" + AUTH_TYPE_KEY
					+ "\". " + "Found \"" + config.getString(AUTH_TYPE_KEY) + "\", but only allowed "
					+ "one of: " + NO_AUTH_VALUE + ", " + SIMPLE_AUTH_VALUE);
		}
	}

	/**
	 * Returns null rather than an empty map when no key lies under env, so callers must accept
	 * null.
	 */
	protected Map<String, String> getEnvironment(ImmutableHierarchicalConfiguration config) {
		Iterator<String> envKeys = config.getKeys(ENVIRONMENT_KEY);
		if (!envKeys.hasNext()) {
			return null;
		}
		Map<String, String> env = new HashMap<>();
		while (envKeys.hasNext()) {
			String configKey = envKeys.next();

			// Skips the bare env key itself, which has no suffix to turn into a name.
			if (configKey.length() <= ENVIRONMENT_KEY.length()) {
				continue;
			}

			// Drops the env prefix and its separator dot and turns doubled dots, the escaped form
			// of a literal dot in a configuration key, back into single dots, so
			// env.java..naming..referral becomes java.naming.referral.
			String envKey = configKey.substring(ENVIRONMENT_KEY.length()+1).replace("..", ".");
			String value = config.getString(configKey);

			env.put(envKey, value);
		}

		return env;
	}

	/**
	 * GlobalDirectorySourceFactory overrides this to rewrite hkp URLs; conversion failures become
	 * KeyManagementException.
	 */
	protected URL toUrl(String urlStr) throws KeyManagementException {
		try {
			return new UrlConverter().from(urlStr).get();
		} catch (ConfigurationException e) {
			throw new KeyManagementException("Could not convert URL: " + urlStr, e);
		}
	}

	protected void validateConfig(SourceData data) throws KeyManagementException {
		if (data.config() == null) {
			throw new KeyManagementException("Configuration element is not present.");
		}
		if (!data.config().containsKey(HOST_URL_KEY)) {
			throw new KeyManagementException("Configuration is missing mandatory '" + HOST_URL_KEY + "' parameter.");
		}
		// Parses the URL only so that a malformed value fails early; the result is discarded.
		toUrl(data.config().getString(HOST_URL_KEY));
		// Unless disableConnectionCheck is true, a full connector is built and a connect is
		// attempted, and disconnect runs in finally even when connect fails.
		if (!data.config().getBoolean(DISABLE_CONNECTION_CHECK_KEY, false)) {
			final LdapConnector connector = createConnector(data.config());
			try {
				connector.connect();
			} catch (Exception e) {
				throw new KeyManagementException("Could not connect to \"" + connector.getHost() + "\".", e);
			} finally {
				connector.disconnect();
			}
		}
	}

	@Override
	public void supplyPasswordDecoder(IPasswordDecoderSupplier supplier) {
		this.passwordSupplier = supplier;
	}

	protected IPasswordDecoderSupplier getSuppliedPasswordDecoder() {
		return passwordSupplier;
	}
}
