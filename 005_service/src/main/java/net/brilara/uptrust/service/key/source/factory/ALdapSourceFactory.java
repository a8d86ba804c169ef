/*
 * Builds LdapConnector objects from a hierarchical configuration for the LDAP-based key source
 * factories. createConnector fills the connector in three steps: first base DN, filter and trust
 * flag, then an optional simple login whose password is decoded through the supplied decoder, then
 * host, SSL flag and port taken from the parsed host URL. validateConfig requires the host URL and
 * parses it. Unless the check is disabled, it also opens and closes a test connection built the
 * same way. supplyPasswordDecoder has to be called before a configuration with simple
 * authentication is turned into a connector, because the auth step reads the decoder.
 */
package net.brilara.uptrust.service.key.source.factory;

import static java.util.stream.Collectors.joining;

import java.net.URL;
import java.security.KeyManagementException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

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
     * Set by supplyPasswordDecoder and read only during the simple-auth step; it stays null until
     * that call.
     */
    private IPasswordDecoderSupplier passwordSupplier;

    /**
     * If the {@link SourceData} contains a configuration for a connector, this
     * method can be used to generate the connector object.
     */
    protected LdapConnector createConnector(final ImmutableHierarchicalConfiguration config) throws KeyManagementException {
        // Auth runs before host, so an unknown auth type or an undecodable password fails before
        // the host URL is parsed.
        final LdapConnector connector = new LdapConnector();
        configureConnectorBase(config, connector);
        configureConnectorAuth(config, connector);
        configureConnectorHost(config, connector);
        return connector;
    }

    private void configureConnectorBase(final ImmutableHierarchicalConfiguration config, final LdapConnector connector) {
        // A missing base DN or filter is passed on as null rather than rejected; trust checks stay
        // on unless the flag is true.
        connector.setDn(config.getString(BASE_DN_KEY, null));
        connector.setFilter(config.getString(FILTER_KEY, null));
        connector.setDisableTrustCheck(config.getBoolean(DISABLE_TRUST_CHECK_KEY, false));

    }

    private void configureConnectorHost(final ImmutableHierarchicalConfiguration config, final LdapConnector connector)
            throws KeyManagementException {
        final URL url = toUrl(config.getString(HOST_URL_KEY));
        connector.setHost(url.getHost());
        connector.setSsl(url.getProtocol().endsWith("s"));
        connector.setPort(url.getPort() != -1 ? url.getPort() : connector.isSsl() ? 636 : 389);
    }

    private void configureConnectorAuth(final ImmutableHierarchicalConfiguration config, final LdapConnector connector)
            throws KeyManagementException {
        // A missing auth type counts as "none", which leaves login user and password unset.
        final String authType = config.getString(AUTH_TYPE_KEY, NO_AUTH_VALUE);
        switch (authType) {
        case NO_AUTH_VALUE:
            break;
        case SIMPLE_AUTH_VALUE:
            char[] loginPassword;
            try {
                // Decoding problems arrive as ConfigurationException and are rethrown as
                // KeyManagementException, so callers see one exception type.
                loginPassword = new PasswordConverter().from(config, AUTH_PASSWORD_KEY).useDecoderSupplier(getSuppliedPasswordDecoder())
                        .get();
            } catch (final ConfigurationException e) {
                throw new KeyManagementException("Could not decrypt login password.", e);
            }
            connector.setLoginUser(config.getString(AUTH_USER_KEY));
            connector.setLoginPassword(loginPassword);
            break;
        default:
            // Any other value is rejected, including a differently cased "Simple", since the
            // string switch is case sensitive; the message lists the allowed values.
            throw new KeyManagementException(
                    "Unknown authorization value in \"" + AUTH_TYPE_KEY + "\". Found \"" + config.getString(AUTH_TYPE_KEY)
                            + "\", but only allowed one of: " + Stream.of(NO_AUTH_VALUE, SIMPLE_AUTH_VALUE).collect(joining(", ")));
        }
    }

    /**
     * Collects every key under "env" into a flat map with the prefix removed. It returns null
     * rather than an empty map when there are no such keys, so callers must accept null.
     */
    protected Map<String, String> getEnvironment(final ImmutableHierarchicalConfiguration config) {
        final Iterator<String> envKeys = config.getKeys(ENVIRONMENT_KEY);
        if (!envKeys.hasNext()) {
            return null;
        }
        final Map<String, String> env = new HashMap<>();
        while (envKeys.hasNext()) {
            final String configKey = envKeys.next();
            // Skips keys of three characters or fewer, which covers the bare "env" key that has no
            // name after the prefix.
            if (configKey.length() <= 3) {
                continue;
            }
            // Drops "env." and turns each doubled dot into one, so "env.java..naming..referral"
            // becomes "java.naming.referral".
            final String envKey = configKey.substring(ENVIRONMENT_KEY.length() + 1).replace("..", ".");
            final String value = config.getString(configKey);
            env.put(envKey, value);
        }
        return env;
    }

    protected URL toUrl(final String urlStr) throws KeyManagementException {
        if (urlStr.startsWith("ldap")) {
            /*
             * Java does by default not allow converting ldap URLs into URL objects. To
             * obtain the correct host and port information, we can convert the ldap URL into
             * a http URL as a workaround.
             */
            return toUrl("http" + urlStr.substring(4));
        }
        try {
            return new UrlConverter().from(urlStr).get();
        } catch (final ConfigurationException e) {
            throw new KeyManagementException("Could not convert URL: " + urlStr, e);
        }
    }

    /**
     * Runs before a source is built; the connection check opens a real connection unless
     * "disableConnectionCheck" is true.
     */
    protected void validateConfig(final SourceData data) throws KeyManagementException {
        if (data.config() == null) {
            throw new KeyManagementException("Configuration element is not present.");
        }
        if (!data.config().containsKey(HOST_URL_KEY)) {
            throw new KeyManagementException("Configuration is missing mandatory '" + HOST_URL_KEY + "' parameter.");
        }
        // The URL is parsed only so that a malformed host URL fails early; the result is not kept.
        toUrl(data.config().getString(HOST_URL_KEY));
        if (!data.config().getBoolean(DISABLE_CONNECTION_CHECK_KEY, false)) {
            final LdapConnector connector = createConnector(data.config());
            try {
                connector.connect();
            } catch (final Exception e) {
                throw new KeyManagementException("Could not connect to \"" + connector.getHost() + "\".", e);
            } finally {
                // Disconnect is called whether or not connecting succeeded.
                connector.disconnect();
            }
        }
    }

    @Override
    public void supplyPasswordDecoder(final IPasswordDecoderSupplier supplier) {
        this.passwordSupplier = supplier;
    }

    protected IPasswordDecoderSupplier getSuppliedPasswordDecoder() {
        return passwordSupplier;
    }

}
