/*
 * Starts an SMTP proxy and an IMAP proxy per enabled server entry, plus a health check, all built
 * from XML configuration under the working directory. First a service is built from uptrust.xml
 * and a mail session; it is shared by every listener. Each listener that comes up registers a
 * close action in stoppers. stop() runs those actions, so a start that fails partway, or a later
 * shutdown, closes only what was actually bound. start() must run before stop() has anything to
 * close.
 */
package net.brilara.uptrust.gateway;

import jakarta.mail.Session;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.brilara.cryptography.version.ProductInformation;
import net.brilara.uptrust.proxy.base.handler.IComplexMailHandler;
import net.brilara.uptrust.proxy.base.handler.outgoing.OutgoingMailHandler;
import net.brilara.uptrust.proxy.base.handler.outgoing.OutgoingMailHandlerBuilder;
import net.brilara.uptrust.proxy.base.proxy.ETransportSecurity;
import net.brilara.uptrust.proxy.imap.ProxyImapServer;
import net.brilara.uptrust.proxy.imap.proxy.ImapProxyConfiguration;
import net.brilara.uptrust.proxy.imap.proxy.ImapProxyConfiguration.ImapProxyConfigurationBuilder;
import net.brilara.uptrust.proxy.smtp.handler.AuthProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.DataProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.EhloProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.HeloProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.MailProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.NoopProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.ProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.QuitProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.RcptProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.RsetProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.WelcomeProxyHandler;
import net.brilara.uptrust.proxy.smtp.handler.dispatcher.ProxyCommandDispatcher;
import net.brilara.uptrust.proxy.smtp.proxy.IProxySmtpSession;
import net.brilara.uptrust.proxy.smtp.proxy.ProxySmtpSession;
import net.brilara.uptrust.proxy.smtp.proxy.SmtpProxyConfiguration.SmtpProxyConfigurationBuilder;
import net.brilara.uptrust.proxy.smtp.proxy.SmtpProxyFactory;
import net.brilara.uptrust.service.IUptrustService;
import net.brilara.uptrust.service.SessionFactory;
import net.brilara.uptrust.service.UptrustService;

import org.apache.commons.configuration2.BaseHierarchicalConfiguration;
import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.ImmutableConfiguration;
import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.tree.ImmutableNode;
import org.apache.james.imap.api.ImapConfiguration;
import org.apache.james.protocols.api.Encryption;
import org.apache.james.protocols.api.ProtocolSession;
import org.apache.james.protocols.api.ProtocolTransport;
import org.apache.james.protocols.api.handler.DisconnectHandler;
import org.apache.james.protocols.api.handler.ProtocolHandlerChainImpl;
import org.apache.james.protocols.netty.NettyServer;
import org.apache.james.protocols.smtp.SMTPConfigurationImpl;
import org.apache.james.protocols.smtp.SMTPProtocol;
import org.apache.james.protocols.smtp.core.esmtp.StartTlsCmdHandler;
import org.apache.james.webadmin.HealthCheckServer;
import org.jboss.netty.util.HashedWheelTimer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the gateway: reads conf/uptrust.xml, conf/smtpserver.xml, conf/imapserver.xml and
 * conf/webadmin.properties below the working directory and starts the SMTP and IMAP listeners and
 * the health check.
 */
public class Gateway {
	private static final Logger LOG = LoggerFactory.getLogger(Gateway.class);

	/**
	 * Base for the conf directory and for relative keystore paths.
	 */
	private final Path workingDirectory;
	/**
	 * Close actions, added only after a listener or the health check is up. stop() runs them in
	 * start order and then empties the list.
	 */
	private final List<Runnable> stoppers = new ArrayList<>();

	public Gateway(final Path workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	/**
	 * The working.directory system property defaults to ".". On a failed start, stop() closes
	 * whatever was already bound before the exit with status 1. The shutdown hook is registered
	 * only after a successful start.
	 */
	public static void main(final String[] args) {
		final Gateway gateway = new Gateway(Paths.get(System.getProperty("working.directory", ".")));
		try {
			gateway.start();
		} catch (final Exception e) {
			LOG.error("The gateway could not be started: {}", e.getMessage(), e);
			gateway.stop();
			System.exit(1);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(gateway::stop, "uptrust-shutdown"));
	}

	/**
	 * Fails at once if uptrust.xml is missing. The service is built before any listener because
	 * both the SMTP and IMAP setups need it. An exception from any later step leaves the earlier
	 * listeners in stoppers for the caller to stop.
	 */
	public void start() throws Exception {
		final Path uptrustXml = conf("uptrust.xml");
		if (!Files.exists(uptrustXml)) {
			throw new IllegalStateException(uptrustXml + " does not exist: run the config app's setup or write it.");
		}
		final XMLConfiguration config = new Configurations().xml(uptrustXml.toFile());
		final Session session = SessionFactory.createSession();
		// Package.getImplementationVersion gives null when the jar manifest names no version, and
		// the null is passed on as is.
		final String version = Gateway.class.getPackage().getImplementationVersion();
		final IUptrustService service = new UptrustService(config, new ProductInformation("Uptrust", version), session);

		// Holds only entries not switched off; an empty list means no SMTP listener, and then the
		// outgoing handler below is never built.
		final List<HierarchicalConfiguration<ImmutableNode>> smtpServers = serverEntries("smtpserver.xml", "smtpserver");
		// One outgoing mail handler serves every SMTP listener.
		final IComplexMailHandler outgoingMailHandler = smtpServers.isEmpty() ? null : buildOutgoingMailHandler(service);
		for (final HierarchicalConfiguration<ImmutableNode> server : smtpServers) {
			startSmtpServer(service, session, outgoingMailHandler, server);
		}
		for (final HierarchicalConfiguration<ImmutableNode> server : serverEntries("imapserver.xml", "imapserver")) {
			startImapServer(service, server);
		}
		// Started last, so it comes up only once every listener has bound.
		startHealthCheck();
		LOG.info("Uptrust gateway started in {}", workingDirectory.toAbsolutePath());
	}

	/**
	 * Synchronized so that the failure path in main and the shutdown hook cannot run the stoppers
	 * at the same time. Clearing the list makes a second call close nothing twice.
	 * OutgoingMailHandler.shutdownExecutor is still called on every call, even when no SMTP
	 * listener was started.
	 */
	public synchronized void stop() {
		stoppers.forEach(Runnable::run);
		stoppers.clear();
		OutgoingMailHandler.shutdownExecutor();
	}

	private Path conf(final String name) {
		return workingDirectory.resolve("conf").resolve(name);
	}

	/**
	 * A missing file gives an empty list. Each element with the given name counts unless its
	 * enabled attribute is false; the attribute defaults to true. For example, <smtpserver
	 * enabled="false"> is skipped, while <smtpserver> with no attribute is kept.
	 */
	private List<HierarchicalConfiguration<ImmutableNode>> serverEntries(final String file, final String element)
			throws Exception {
		final List<HierarchicalConfiguration<ImmutableNode>> entries = new ArrayList<>();
		if (Files.exists(conf(file))) {
			for (final HierarchicalConfiguration<ImmutableNode> entry : new Configurations().xml(conf(file).toFile())
					.configurationsAt(element)) {
				if (entry.getBoolean("[@enabled]", true)) {
					entries.add(entry);
				}
			}
		}
		return entries;
	}

	private void startSmtpServer(final IUptrustService service, final Session session,
			final IComplexMailHandler outgoingMailHandler,
			final HierarchicalConfiguration<ImmutableNode> server) throws Exception {
		// The builder itself is kept, not a built configuration: newSession below calls build()
		// once per client connection. proxyFor.port falls back to the builder's SMTP default.
		final SmtpProxyConfigurationBuilder upstream = SmtpProxyConfigurationBuilder.builder()
				.host(server.getString("proxyFor.host"))
				.port(server.getInt("proxyFor.port", SmtpProxyConfigurationBuilder.DEFAULT_SMTP_PORT))
				.transportSecurity(transportSecurity(server.getString("proxyFor.tls")));
		final SSLContext sslContext = sslContext(server);
		final boolean socketTls = server.getBoolean("tls[@socketTLS]", false);
		// No SSL context means a plain listener. socketTLS="true" selects implicit TLS on connect;
		// otherwise the context serves STARTTLS.
		final Encryption encryption = sslContext == null ? null
				: socketTls ? Encryption.createTls(sslContext) : Encryption.createStartTls(sslContext);
		final boolean startTlsEnforced = startTlsEnforced(server, sslContext);
		final List<String> authorizedAddresses = List.of(server.getString("authorizedAddresses", "").split("\\s*,\\s*"));

		final SMTPConfigurationImpl smtpConfig = new SMTPConfigurationImpl() {
			@Override
			public boolean isRelayingAllowed(final String remoteIP) {
				// Relaying is allowed when the client IP lies in any listed network.
				return authorizedAddresses.stream().anyMatch(network -> inNetwork(remoteIP, network));
			}
		};

		// The dispatcher goes in first, then the command handlers. StartTlsCmdHandler is added
		// only for STARTTLS, not for implicit TLS.
		final ProtocolHandlerChainImpl chain = new ProtocolHandlerChainImpl();
		chain.add(new ProxyCommandDispatcher());
		chain.add(new WelcomeProxyHandler());
		chain.add(new EhloProxyHandler());
		chain.add(new HeloProxyHandler());
		chain.add(new AuthProxyHandler());
		chain.add(new MailProxyHandler(service));
		chain.add(new RcptProxyHandler());
		chain.add(new DataProxyHandler(session, outgoingMailHandler));
		chain.add(new RsetProxyHandler());
		chain.add(new NoopProxyHandler());
		chain.add(new QuitProxyHandler());
		chain.add(new ProxyHandler());
		if (encryption != null && encryption.isStartTLS()) {
			chain.add(new StartTlsCmdHandler());
		}
		// On client disconnect, closes the session's upstream proxy; the null check covers
		// sessions that have none. The cast fixes the lambda's handler type.
		chain.add((DisconnectHandler<IProxySmtpSession>) smtpSession -> {
			if (smtpSession.getProxy() != null) {
				smtpSession.getProxy().close();
			}
		});
		// Runs after every handler is added, so each extensible handler is wired with the complete
		// chain.
		chain.wireExtensibleHandlers();

		final SMTPProtocol protocol = new SMTPProtocol(chain, smtpConfig) {
			@Override
			public ProtocolSession newSession(final ProtocolTransport transport) {
				final ProxySmtpSession smtpSession = new ProxySmtpSession(transport, smtpConfig);
				smtpSession.setProxy(SmtpProxyFactory.create(upstream.build()));
				smtpSession.setStartTLSEnforced(startTlsEnforced);
				return smtpSession;
			}
		};
		final NettyServer.Factory factory = new NettyServer.Factory(new HashedWheelTimer()).protocol(protocol);
		if (encryption != null) {
			factory.secure(encryption);
		}
		final NettyServer nettyServer = factory.build();
		nettyServer.setListenAddresses(bindAddress(server.getString("bind")));
		nettyServer.bind();
		// Registered only after bind() returns, so a failed bind leaves no unbind action behind.
		stoppers.add(nettyServer::unbind);
		LOG.info("SMTP proxy listening on {} for {}:{}", server.getString("bind"), server.getString("proxyFor.host"),
				server.getString("proxyFor.port"));
	}

	/**
	 * Builds the outgoing mail handler as the IMAP processor factory builds its handlers.
	 */
	private static IComplexMailHandler buildOutgoingMailHandler(final IUptrustService service) {
		// configurationAt is called only when some key lies under outgoingMail, since it fails on
		// an absent key. Otherwise an empty configuration gives the builder nothing but its
		// defaults.
		final ImmutableConfiguration config = service.getConfig().getKeys("outgoingMail").hasNext()
				? service.getConfig().configurationAt("outgoingMail") : new BaseHierarchicalConfiguration();
		// Wires the service's license, encryption, signing, DKIM, SPF and key services and its
		// detection checks into the handler.
		return OutgoingMailHandlerBuilder.from(config)
				.checkLicenseWith(service.getLicenseService())
				.encryptWith(service.getEncryptionService())
				.signWith(service.getSigningService())
				.validateDkimWith(service.getDkimService())
				.validateSpfWith(service.getSpfService())
				.resolveKeysWith(service.getKeyService())
				.detectCrypto(service::determineCryptography)
				.detectEncryption(service.getDecryptionService()::isEncrypted)
				.checkFallbackKey(service::checkFallbackKey)
				.build();
	}

	private void startImapServer(final IUptrustService service, final HierarchicalConfiguration<ImmutableNode> server)
			throws Exception {
		// Unlike SMTP, the upstream IMAP configuration is built once and handed to the server.
		final ImapProxyConfiguration upstream = ImapProxyConfigurationBuilder.builder()
				.host(server.getString("proxyFor.host"))
				.port(server.getInt("proxyFor.port", ImapProxyConfigurationBuilder.DEFAULT_IMAP_PORT))
				.transportSecurity(transportSecurity(server.getString("proxyFor.tls")))
				.build();
		final ImapConfiguration imapConfiguration = ImapConfiguration.builder()
				.enableIdle(server.getBoolean("enableIdle", ImapConfiguration.DEFAULT_ENABLE_IDLE))
				.idleTimeInterval(server.getLong("idleTimeInterval", ImapConfiguration.DEFAULT_HEARTBEAT_INTERVAL_IN_SECONDS))
				.idleTimeIntervalUnit(TimeUnit.valueOf(server.getString("idleTimeIntervalUnit", "SECONDS")))
				.build();
		final SSLContext sslContext = sslContext(server);
		final ProxyImapServer imapServer = new ProxyImapServer(service, bindAddress(server.getString("bind")), upstream,
				sslContext, server.getBoolean("tls[@socketTLS]", false), startTlsEnforced(server, sslContext),
				imapConfiguration);
		imapServer.start();
		// The stop action is added only after start() returns.
		stoppers.add(imapServer::stop);
	}

	private void startHealthCheck() throws Exception {
		// A close action is registered only when start yields a server.
		HealthCheckServer.start(conf("webadmin.properties").toFile())
				.ifPresent(healthCheck -> stoppers.add(healthCheck::close));
	}

	/**
	 * Trimmed and compared case-insensitively, so " StartTLS " gives START_TLS. Null, "disabled"
	 * or any unknown word gives NONE.
	 */
	static ETransportSecurity transportSecurity(final String tls) {
		return switch (tls == null ? "" : tls.trim().toLowerCase(Locale.ROOT)) {
			case "enabled" -> ETransportSecurity.TLS;
			case "starttls" -> ETransportSecurity.START_TLS;
			default -> ETransportSecurity.NONE;
		};
	}

	/**
	 * The client side TLS of a server entry: <code>&lt;tls socketTLS="…" startTLS="…"
	 * enforceStartTLS="…"&gt;</code> with <code>keystore</code>, <code>keystoreType</code> (PKCS12) and
	 * <code>secret</code>; null without TLS.
	 */
	private SSLContext sslContext(final HierarchicalConfiguration<ImmutableNode> server) throws Exception {
		// Neither TLS mode is switched on, so the listener runs without an SSL context.
		if (!server.getBoolean("tls[@socketTLS]", false) && !server.getBoolean("tls[@startTLS]", false)) {
			return null;
		}
		// The same secret unlocks both the keystore and its keys; a missing secret gives an empty
		// password.
		final char[] secret = server.getString("tls.secret", "").toCharArray();
		final KeyStore keyStore = KeyStore.getInstance(server.getString("tls.keystoreType", "PKCS12"));
		try (InputStream in = new FileInputStream(
				workingDirectory.resolve(server.getString("tls.keystore").replaceFirst("^file://", "")).toFile())) {
			keyStore.load(in, secret);
		}
		final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, secret);
		final SSLContext context = SSLContext.getInstance("TLS");
		// Only the key managers are given; the null trust managers and random source make JSSE use
		// its defaults.
		context.init(keyManagerFactory.getKeyManagers(), null, null);
		return context;
	}

	private static boolean startTlsEnforced(final HierarchicalConfiguration<ImmutableNode> server,
			final SSLContext sslContext) {
		// True only with an SSL context, without implicit TLS, and with enforceStartTLS set, since
		// enforcing STARTTLS makes no sense on a socket that is already encrypted.
		return sslContext != null && !server.getBoolean("tls[@socketTLS]", false)
				&& server.getBoolean("tls[@enforceStartTLS]", false);
	}

	static InetSocketAddress bindAddress(final String bind) {
		final int colon = bind.lastIndexOf(':');
		return new InetSocketAddress(bind.substring(0, colon).trim(), Integer.parseInt(bind.substring(colon + 1).trim()));
	}

	/**
	 * Tells if the address lies in the network, given as an address or as address/prefix length.
	 */
	static boolean inNetwork(final String address, final String network) {
		try {
			final String[] parts = network.split("/");
			// An empty entry, as from a missing authorizedAddresses, never matches.
			if (parts[0].isBlank()) {
				return false;
			}
			// Both values go through InetAddress.getByName, so a host name is resolved, while a
			// literal is parsed.
			final byte[] remote = InetAddress.getByName(address).getAddress();
			final byte[] net = InetAddress.getByName(parts[0]).getAddress();
			// IPv4 (4 bytes) never matches IPv6 (16 bytes).
			if (remote.length != net.length) {
				return false;
			}
			// Without a prefix length, every bit must match.
			int bits = parts.length > 1 ? Integer.parseInt(parts[1]) : net.length * 8;
			for (int i = 0; i < net.length && bits > 0; i++, bits -= 8) {
				final int mask = bits >= 8 ? 0xff : (0xff << (8 - bits)) & 0xff;
				if ((remote[i] & mask) != (net[i] & mask)) {
					return false;
				}
			}
			return true;
		} catch (final Exception e) {
			return false;
		}
	}
}
