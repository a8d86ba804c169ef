// Stand-in for the mail-crypto library: name, version and host of the running product.
package net.brilara.cryptography.version;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ProductInformation {
	private final String name;
	private final String version;
	private final String host;

	public ProductInformation(final String name, final String version) {
		this(name, version, null);
	}

	/**
	 * @param host the host name; null means the local host name
	 */
	public ProductInformation(final String name, final String version, final String host) {
		this.name = name;
		this.version = version;
		this.host = host != null ? host : localHost();
	}

	private static String localHost() {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (final UnknownHostException e) {
			return "localhost";
		}
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getHost() {
		return host;
	}

	@Override
	public String toString() {
		return name + " " + version;
	}
}
