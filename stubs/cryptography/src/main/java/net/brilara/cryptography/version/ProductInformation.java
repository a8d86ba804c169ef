// Stand-in for the mail-crypto library: name, version and host of the running product.
package net.brilara.cryptography.version;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ProductInformation {
	private final String name;
	private final String version;
	private final String host;

	public ProductInformation(final String name, final String version) {
		this.name = name;
		this.version = version;
		this.host = localHost();
	}

	private static String localHost() {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (final UnknownHostException e) {
			return "localhost";
		}
	}

	public String getHost() {
		return host;
	}

	@Override
	public String toString() {
		return name + " " + version;
	}
}
