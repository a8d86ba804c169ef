/*
 * Builds an SmtpProxy for the configured host and port, then applies the configured transport
 * security before returning it.
 */
package net.brilara.uptrust.proxy.smtp.proxy;

import java.net.InetSocketAddress;

public class SmtpProxyFactory {

	public static final SmtpProxy create(final SmtpProxyConfiguration config) {
		final SmtpProxy retval = new SmtpProxy(new InetSocketAddress(config.getHost(), config.getPort()));
		retval.setTransportSecurity(config.getTransportSecurity());
		return retval;
	}
}
