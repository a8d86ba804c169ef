// Stand-in for the mail-crypto library: an SSL socket factory that accepts any server certificate, for LDAPS
// connections whose trust check is switched off (JNDI looks it up by class name through getDefault()).
package net.brilara.cryptography.connector;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TrustAllSocketFactory extends SSLSocketFactory {
	private final SSLSocketFactory delegate;

	public TrustAllSocketFactory() {
		try {
			final SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				@Override
				public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
					// trusted
				}

				@Override
				public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
					// trusted
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			delegate = context.getSocketFactory();
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static SocketFactory getDefault() {
		return new TrustAllSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return delegate.createSocket();
	}

	@Override
	public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose)
			throws IOException {
		return delegate.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(final String host, final int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort)
			throws IOException {
		return delegate.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(final InetAddress host, final int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress,
			final int localPort) throws IOException {
		return delegate.createSocket(address, port, localAddress, localPort);
	}
}
