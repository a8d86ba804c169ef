/*
 * Holds the host, port and transport security for one IMAP proxy; instances come only from the
 * nested builder because the constructor is private. The builder starts from localhost, port 143
 * and START_TLS. Each setter returns the builder for chaining, and build passes the current values
 * through unchanged, so one builder can build several configurations. ImapProxyFactory turns a
 * configuration into an ImapProxy.
 */
package net.brilara.uptrust.proxy.imap.proxy;

import net.brilara.uptrust.proxy.base.proxy.ETransportSecurity;

public class ImapProxyConfiguration {
    private final String host;
    private final int port;
    private final ETransportSecurity transportSecurity;

    private ImapProxyConfiguration(final String host, final int port, final ETransportSecurity transportSecurity) {
        super();
        this.host = host;
        this.port = port;
        this.transportSecurity = transportSecurity;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public ETransportSecurity getTransportSecurity() {
        return transportSecurity;
    }

    public static final class ImapProxyConfigurationBuilder {
        public static final int DEFAULT_IMAP_PORT = 143;

        private String host = "localhost";
        private int port = DEFAULT_IMAP_PORT;
        /**
         * STARTTLS is the default, so a connection is upgraded unless a caller sets another mode.
         */
        private ETransportSecurity transportSecurity = ETransportSecurity.START_TLS;

        public static ImapProxyConfigurationBuilder builder() {
            return new ImapProxyConfigurationBuilder();
        }

        public ImapProxyConfigurationBuilder host(final String host) {
            this.host = host;
            return this;
        }

        public ImapProxyConfigurationBuilder port(final int port) {
            this.port = port;
            return this;
        }

        public ImapProxyConfigurationBuilder transportSecurity(final ETransportSecurity transportSecurity) {
            this.transportSecurity = transportSecurity;
            return this;
        }

        public ImapProxyConfiguration build() {
            return new ImapProxyConfiguration(host, port, transportSecurity);
        }
    }
}
