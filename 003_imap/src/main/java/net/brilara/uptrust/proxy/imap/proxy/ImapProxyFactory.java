/*
 * Builds an ImapProxy for a configuration's host and port and applies its transport security
 * before returning it.
 */
package net.brilara.uptrust.proxy.imap.proxy;

import java.net.InetSocketAddress;

public class ImapProxyFactory {
    public static final ImapProxy create(final ImapProxyConfiguration config) {
        final ImapProxy answer =
                new ImapProxy(new InetSocketAddress(config.getHost(), config.getPort()));
        answer.setTransportSecurity(config.getTransportSecurity());
        return answer;
    }
}
