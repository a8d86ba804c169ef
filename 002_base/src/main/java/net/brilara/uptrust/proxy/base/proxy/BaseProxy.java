/*
 * Client side of a line-based text protocol over a socket, with request and response types left to
 * subclasses. connect() opens a plain or TLS socket according to the transport security setting,
 * wraps it in a buffered writer and reader, and returns the server's greeting. send() writes one
 * request and, if it expects server data, reads lines until the subclass's isExpectMoreLines says
 * to stop. startTls() lets a subclass send its upgrade command, then swaps the socket and streams
 * for TLS-wrapped ones. The socket, reader and writer are unsynchronised mutable fields, and
 * close() resets them so connect() can run again.
 */
package net.brilara.uptrust.proxy.base.proxy;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.brilara.uptrust.proxy.base.request.BaseProxyRequest;
import net.brilara.uptrust.proxy.base.response.BaseProxyResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseProxy<T extends BaseProxyRequest, U extends BaseProxyResponse> implements IProxy<T, U> {

	private final Logger log = LoggerFactory.getLogger(getClass());

	private final InetSocketAddress address;

	private ETransportSecurity transportSecurity = ETransportSecurity.NONE;

	private Socket socket;

	private BufferedReader reader;

	private BufferedOutputStream writer;

	/**
	 * Set to true by the handshake listener, which may run on another thread, hence volatile;
	 * sslHandshake polls it.
	 */
	private volatile boolean sslHandshakeFinished;

	public BaseProxy(final InetSocketAddress address) {
		this.address = address;
	}

	@Override
	public U connect() throws IOException, UnknownHostException {
		// Returns null, not a greeting, when already connected, so callers must handle a null
		// response from a repeated connect().
		if ((this.socket != null) && this.socket.isConnected()) {
			// already connected, no need to connect again
			return null;
		}
		this.log.debug("Using transport security: {}", this.getTransportSecurity());
		// Only TLS is encrypted from the start; NONE and START_TLS both open a plain socket here,
		// and a START_TLS connection stays plain until startTls() is called.
		if (this.getTransportSecurity() == ETransportSecurity.TLS) {
			final SSLSocket sslSocket = this.createSslSocket();
			try {
				this.sslHandshake(sslSocket);
			} catch (final IOException e) {
				// The field is assigned only after a successful handshake, so a failed handshake
				// leaves no open socket behind.
				sslSocket.close();
				throw e;
			}
			this.socket = sslSocket;
		} else {
			this.socket = this.createSocket();
		}
		// Streams are built only once the socket is ready; the greeting is then read with
		// read(null), so isExpectMoreLines must cope with a null request.
		this.writer = new BufferedOutputStream(this.socket.getOutputStream());
		// Replies are decoded as ISO-8859-1, one char per byte, so 8-bit bytes come through unchanged.
		this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), StandardCharsets.ISO_8859_1));

		// read server welcome message
		return this.toResponse(this.read(null));
	}

	@Override
	public U send(final T request) throws IOException {
		// A request without transfer data is rejected before the socket is checked at all.
		if ((request == null) || (request.getTransferData() == null)) {
			throw new IOException("Null line.");
		}
		if ((this.socket == null) || !this.socket.isConnected()) {
			throw new IOException("Socket not connected.");
		}
		// isConnected() stays true after a socket is closed, so isClosed() has to be checked
		// separately.
		if (this.socket.isClosed()) {
			// be certain, socket is closed!
			throw new IOException("Socket is closed.");
		}

		// write data
		this.write(request);

		// read response
		if (request.isExpectingServerData()) {
			return this.toResponse(this.read(request));
		}

		// Requests that expect no reply still yield a response, made by wrapping NO_RESPONSE
		// through the subclass's toResponse.
		return this.toResponse(BaseProxyResponse.NO_RESPONSE);
	}

	@Override
	public void close() {
		// Flushes buffered bytes before closing; each failure is only logged, so close() never
		// throws and the socket close is still attempted.
		if (this.writer != null) {
			try {
				this.writer.flush();
			} catch (final IOException e) {
				this.log.error(e.getMessage(), e);
			}
		}
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (final IOException e) {
				this.log.error(e.getMessage(), e);
			}
		}
		// Nulling the fields makes isReady() false and lets connect() open a fresh socket.
		this.socket = null;
		this.reader = null;
		this.writer = null;
	}

	@Override
	public boolean isReady() {
		return (this.socket != null) && this.socket.isConnected() && !this.socket.isClosed();
	}

	protected abstract U toResponse(BaseProxyResponse baseResponse);

	protected abstract boolean isExpectMoreLines(final String line, T request);

	protected abstract void doStartTls() throws IOException;

	/**
	 * doStartTls() sends the subclass's upgrade command over the plain streams; the existing
	 * socket is then wrapped, so this must run on a connected socket.
	 */
	public void startTls() throws IOException {
		try {
			this.doStartTls();
			this.socket = this.upgradeToSslSocket(this.socket);
			this.sslHandshake((SSLSocket) this.socket);
		} catch (final IOException e) {
			// A connection that could not be secured is closed, so it is never used in plain.
			this.close();
			throw e;
		}
		// New streams are needed because the old ones read and write the plain socket underneath;
		// any bytes still buffered in the old reader are dropped.
		this.writer = new BufferedOutputStream(this.socket.getOutputStream());
		this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), StandardCharsets.ISO_8859_1));
	}

	private Socket createSocket() throws IOException {
		// Connects to the resolved IP address, whereas the TLS variants pass the host string,
		// which the endpoint identification in sslHandshake checks the certificate against.
		final Socket plainSocket = SocketFactory.getDefault().createSocket(this.address.getAddress(), this.address.getPort());
		// Reads block for at most 10000 ms before throwing SocketTimeoutException; linger makes
		// close() wait for unsent data up to the value given, which Socket.setSoLinger counts in
		// seconds.
		plainSocket.setSoTimeout(10000);
		plainSocket.setSoLinger(true, 1000);
		return plainSocket;
	}

	private SSLSocket createSslSocket() throws IOException {
		final SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(this.address.getHostString(), this.address.getPort());
		sslSocket.setSoTimeout(10000);
		sslSocket.setSoLinger(true, 1000);
		return sslSocket;
	}

	private SSLSocket upgradeToSslSocket(final Socket socket) throws IOException {
		// With autoClose set to true, closing the TLS socket also closes the plain socket
		// underneath, so close() only needs to close this.socket.
		final SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, this.address.getHostString(),
				this.address.getPort(), true);
		sslSocket.setSoTimeout(10000);
		sslSocket.setSoLinger(true, 1000);
		return sslSocket;
	}

	private void sslHandshake(final SSLSocket socket) throws IOException {
		this.log.debug("Starting SSL handshake.");
		// The listener is registered before startHandshake() so that the completion event cannot
		// be missed.
		socket.addHandshakeCompletedListener((final HandshakeCompletedEvent handshakeEvent) -> this.sslHandshakeFinished = true);
		socket.setUseClientMode(true);
		final SSLParameters sslParameters = socket.getSSLParameters();
		// With the HTTPS algorithm, JSSE checks the server certificate against the host name as
		// well as the chain of trust.
		sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(sslParameters);
		socket.startHandshake();

		this.log.debug("Waiting for SSL handshake to finish.");
		// Polls every 100 ms, so 10000 / 100 gives at most 100 sleeps before giving up; an
		// interrupt sets the budget to 0, which is then reported as a timeout.
		int timeout = 10 * 1000; // 10 seconds wait, then abort
		while (!this.sslHandshakeFinished && (timeout > 0)) {
			try {
				Thread.sleep(100L);
				timeout -= 100;
			} catch (final InterruptedException e) {
				timeout = 0;
			}
		}
		if (timeout <= 0) {
			throw new IOException("SSL handshake timeout.");
		}
		this.log.debug("SSL handshake finished.");
	}

	protected void write(final T request) throws IOException {
		final byte[] data = request.getTransferData();
		this.log.trace("Writing to {}: \"{}\"", this.getAddress(), request.asString());
		// Flushing right after each write makes the request leave the buffer before read() blocks
		// on the reply.
		this.writer.write(data);
		this.writer.flush();
	}

	protected BaseProxyResponse read(final T request) throws IOException {
		String line;
		final List<String> lines = new ArrayList<>();
		do {
			// readLine strips the line terminator, so isExpectMoreLines sees each line without CR
			// or LF.
			line = this.reader.readLine();
			this.log.trace("Read from {}: {}", this.getAddress(), line);
			// End of stream stops the loop early; the lines read so far are still returned, and if
			// there are none the result is an empty array.
			if (line == null) {
				this.log.warn("Expected more data, but did not receive it. Request: {}", request);
				break;
			}
			lines.add(line);
		} while (this.isExpectMoreLines(line, request));
		this.log.trace("No more lines expected.");
		return new BaseProxyResponse(lines.toArray(new String[lines.size()]));
	}

	public ETransportSecurity getTransportSecurity() {
		return this.transportSecurity;
	}

	public void setTransportSecurity(final ETransportSecurity transportSecurity) {
		this.transportSecurity = transportSecurity;
	}

	@Override
	public SocketAddress getAddress() {
		return this.address;
	}

	protected final Logger getLog() {
		return this.log;
	}

	protected final BufferedReader getReader() {
		return this.reader;
	}

	protected final BufferedOutputStream getWriter() {
		return this.writer;
	}
}
