package net.brilara.uptrust.proxy.imap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import net.brilara.uptrust.proxy.imap.processor.CapabilityProxyProcessor;
import net.brilara.uptrust.proxy.imap.proxy.ImapProxy;
import net.brilara.uptrust.proxy.imap.proxy.ImapProxyConfiguration;
import net.brilara.uptrust.proxy.imap.proxy.ImapProxyFactory;
import net.brilara.uptrust.proxy.imap.response.ProxyResponse;
import net.brilara.uptrust.service.IUptrustService;

import org.apache.james.imap.api.ImapConfiguration;
import org.apache.james.imap.api.ImapMessage;
import org.apache.james.imap.api.ImapSessionState;
import org.apache.james.imap.api.message.response.ImapResponseMessage;
import org.apache.james.imap.api.process.ImapLineHandler;
import org.apache.james.imap.api.process.ImapProcessor;
import org.apache.james.imap.api.process.ImapSession;
import org.apache.james.imap.api.process.SelectedMailbox;
import org.apache.james.imap.decode.ImapDecoder;
import org.apache.james.imap.decode.ImapRequestStreamLineReader;
import org.apache.james.imap.decode.main.OutputStreamImapResponseWriter;
import org.apache.james.imap.encode.ImapEncoder;
import org.apache.james.imap.encode.ImapResponseComposer;
import org.apache.james.imap.encode.base.ImapResponseComposerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The IMAP listener for one imapserver entry: every client connection gets its own upstream
 * {@link ImapProxy}, whose greeting it is sent, and its own decoder; the lines it sends go to the
 * line handler a processor pushed, else through decoder, processor chain and encoder. The client
 * side may speak TLS from the start or after STARTTLS, as the SSL context and the flags say.
 */
public class ProxyImapServer {
	private static final Logger LOG = LoggerFactory.getLogger(ProxyImapServer.class);

	private final IUptrustService service;
	private final InetSocketAddress bindAddress;
	private final ImapProxyConfiguration upstream;
	private final SSLContext sslContext;
	private final boolean socketTls;
	private final boolean enforceStartTls;
	private final ImapEncoder encoder;
	private final ImapProcessor processor;
	private final Set<Connection> connections = ConcurrentHashMap.newKeySet();

	private ServerSocket serverSocket;
	private ExecutorService executor;

	/**
	 * @param service           the service the chains are built from
	 * @param bindAddress       where to listen
	 * @param upstream          the mail server to proxy for
	 * @param sslContext        the client side's TLS; null for none
	 * @param socketTls         with an SSL context: TLS from the start, else STARTTLS is offered
	 * @param enforceStartTls   with STARTTLS offered: nothing but STARTTLS before TLS is active
	 * @param imapConfiguration the IDLE settings; null for James's defaults
	 */
	public ProxyImapServer(IUptrustService service, InetSocketAddress bindAddress, ImapProxyConfiguration upstream,
			SSLContext sslContext, boolean socketTls, boolean enforceStartTls, ImapConfiguration imapConfiguration) {
		this.service = service;
		this.bindAddress = bindAddress;
		this.upstream = upstream;
		this.sslContext = sslContext;
		this.socketTls = socketTls;
		this.enforceStartTls = enforceStartTls;
		this.encoder = new ProxyImapEncoderFactory(service).buildImapEncoder();
		this.processor = ProxyImapProcessorFactory.createProcessor(service);
		this.processor.configure(imapConfiguration != null ? imapConfiguration : ImapConfiguration.builder().build());
	}

	public synchronized void start() throws IOException {
		serverSocket = sslContext != null && socketTls ? sslContext.getServerSocketFactory().createServerSocket()
				: new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(bindAddress);
		executor = Executors.newCachedThreadPool();
		final ServerSocket listening = serverSocket;
		executor.execute(() -> accept(listening));
		LOG.info("IMAP proxy listening on {} for {}:{}", listening.getLocalSocketAddress(), upstream.getHost(),
				upstream.getPort());
	}

	public synchronized void stop() {
		if (serverSocket == null) {
			return;
		}
		try {
			serverSocket.close();
		} catch (IOException e) {
			LOG.warn("Could not close the listener on {}.", bindAddress, e);
		}
		connections.forEach(Connection::close);
		executor.shutdownNow();
		serverSocket = null;
	}

	/**
	 * The address listened on, port 0 resolved.
	 */
	public InetSocketAddress getAddress() {
		return (InetSocketAddress) serverSocket.getLocalSocketAddress();
	}

	private void accept(ServerSocket listening) {
		while (!listening.isClosed()) {
			try {
				final Socket socket = listening.accept();
				executor.execute(() -> new Connection(socket).run());
			} catch (IOException e) {
				if (!listening.isClosed()) {
					LOG.error("Could not accept an IMAP connection on {}.", bindAddress, e);
				}
			}
		}
	}

	/**
	 * One client connection and its IMAP session.
	 */
	private final class Connection implements ImapSession {
		private final SessionId sessionId = SessionId.generate();
		private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<>());
		private final Deque<ImapLineHandler> lineHandlers = new ArrayDeque<>();
		private final ImapDecoder decoder = new ProxyImapDecoderFactory(service).buildImapDecoder();
		private final ImapProxy proxy = ImapProxyFactory.create(upstream);
		private final ImapProcessor.Responder responder = this::respond;
		private volatile ImapSessionState state = ImapSessionState.NON_AUTHENTICATED;
		private volatile SelectedMailbox selected;
		private Socket socket;
		private InputStream in;
		private OutputStream out;
		private ImapResponseComposer composer;

		private Connection(Socket socket) {
			this.socket = socket;
		}

		private void run() {
			connections.add(this);
			try {
				useStreams();
				greet();
				while (state != ImapSessionState.LOGOUT) {
					final byte[] line = readLine();
					if (line == null) {
						break;
					}
					final ImapLineHandler handler;
					synchronized (lineHandlers) {
						handler = lineHandlers.peek();
					}
					if (handler != null) {
						handler.onLine(this, line);
					} else {
						final ImapMessage message = decoder.decode(new ImapRequestStreamLineReader(
								new SequenceInputStream(new ByteArrayInputStream(line), in), continuation()), this);
						processor.process(message, responder, this);
					}
				}
			} catch (IOException e) {
				LOG.debug("IMAP connection from {} ended: {}", socket.getRemoteSocketAddress(), e.getMessage());
			} finally {
				close();
			}
		}

		private void greet() {
			setAttribute(ImapProxy.PROXY_PARAM, proxy);
			try {
				final ProxyResponse greeting = proxy.connect();
				CapabilityProxyProcessor.adjustCapabilities(greeting, this, LOG);
				respond(greeting);
			} catch (IOException e) {
				// The processors answer every command BAD and log out while the proxy is not ready.
				LOG.error("Could not connect to the mail server {}:{}.", upstream.getHost(), upstream.getPort(), e);
				write("* OK IMAP proxy ready, mail server not connected.\r\n");
			}
		}

		private void useStreams() throws IOException {
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
			composer = new ImapResponseComposerImpl(new OutputStreamImapResponseWriter(out));
		}

		/**
		 * The next line with its CRLF, null at the end of the stream.
		 */
		private byte[] readLine() throws IOException {
			final ByteArrayOutputStream line = new ByteArrayOutputStream();
			int next;
			while ((next = in.read()) != -1) {
				line.write(next);
				if (next == '\n') {
					break;
				}
			}
			return line.size() == 0 ? null : line.toByteArray();
		}

		/**
		 * Where the request reader sends its "+" when a command's own argument is a literal.
		 */
		private OutputStream continuation() {
			return new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					synchronized (responder) {
						out.write(b);
					}
				}

				@Override
				public void flush() throws IOException {
					synchronized (responder) {
						out.flush();
					}
				}
			};
		}

		/**
		 * Thread-safe: the IDLE poll and heartbeat threads answer through it as well.
		 */
		private void respond(ImapResponseMessage message) {
			synchronized (responder) {
				try {
					if (message instanceof ProxyResponse proxied) {
						// The mail server's lines as read, one byte a char: James's composer would write
						// any 8-bit byte in them as '?'.
						for (String line : proxied.getLines()) {
							out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
						}
					} else {
						encoder.encode(message, composer);
					}
					out.flush();
				} catch (IOException e) {
					LOG.debug("Could not answer the IMAP client {}: {}", socket.getRemoteSocketAddress(), e.getMessage());
				}
			}
		}

		private void write(String text) {
			synchronized (responder) {
				try {
					out.write(text.getBytes(StandardCharsets.US_ASCII));
					out.flush();
				} catch (IOException e) {
					LOG.debug("Could not answer the IMAP client {}: {}", socket.getRemoteSocketAddress(), e.getMessage());
				}
			}
		}

		private void close() {
			state = ImapSessionState.LOGOUT;
			proxy.close();
			try {
				synchronized (responder) {
					socket.close();
				}
			} catch (IOException e) {
				LOG.debug("Could not close the IMAP client connection.", e);
			}
			connections.remove(this);
		}

		@Override
		public SessionId sessionId() {
			return sessionId;
		}

		/**
		 * The mail server connection closes now; the client's once the current command is
		 * answered.
		 */
		@Override
		public void logout() {
			state = ImapSessionState.LOGOUT;
			proxy.close();
		}

		@Override
		public ImapSessionState getState() {
			return state;
		}

		@Override
		public void authenticated() {
			state = ImapSessionState.AUTHENTICATED;
		}

		@Override
		public void selected(SelectedMailbox mailbox) {
			selected = mailbox;
			state = ImapSessionState.SELECTED;
		}

		@Override
		public void deselect() {
			selected = null;
			state = ImapSessionState.AUTHENTICATED;
		}

		@Override
		public SelectedMailbox getSelected() {
			return selected;
		}

		@Override
		public Object getAttribute(String key) {
			return attributes.get(key);
		}

		/**
		 * A null value removes the attribute.
		 */
		@Override
		public void setAttribute(String key, Object value) {
			if (value == null) {
				attributes.remove(key);
			} else {
				attributes.put(key, value);
			}
		}

		/**
		 * Called after the tagged OK went out: the client's next bytes are its TLS handshake.
		 */
		@Override
		public boolean startTLS() {
			if (!supportStartTLS() || isTLSActive()) {
				return false;
			}
			try {
				final SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket,
						socket.getInetAddress().getHostAddress(), socket.getPort(), true);
				sslSocket.setUseClientMode(false);
				sslSocket.startHandshake();
				synchronized (responder) {
					socket = sslSocket;
					useStreams();
				}
				return true;
			} catch (IOException e) {
				LOG.error("STARTTLS with the IMAP client {} failed.", socket.getRemoteSocketAddress(), e);
				close();
				return false;
			}
		}

		@Override
		public boolean isTLSActive() {
			return socket instanceof SSLSocket;
		}

		@Override
		public boolean supportStartTLS() {
			return sslContext != null && !socketTls;
		}

		@Override
		public boolean enforceStartTLS() {
			return enforceStartTls;
		}

		@Override
		public boolean isCompressionActive() {
			return false;
		}

		@Override
		public boolean isCompressionSupported() {
			return false;
		}

		@Override
		public boolean startCompression() {
			return false;
		}

		@Override
		public void pushLineHandler(ImapLineHandler lineHandler) {
			synchronized (lineHandlers) {
				lineHandlers.push(lineHandler);
			}
		}

		@Override
		public void popLineHandler() {
			synchronized (lineHandlers) {
				lineHandlers.poll();
			}
		}

		@Override
		public boolean supportMultipleNamespaces() {
			return false;
		}

		@Override
		public boolean isPlainAuthDisallowed() {
			return false;
		}
	}
}
