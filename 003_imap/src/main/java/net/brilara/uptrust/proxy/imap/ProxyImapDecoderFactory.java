/*
 * Builds the IMAP command decoder for the proxy: a James DefaultImapDecoder whose parser lookup is
 * backed by a map of command parsers owned by each decoder. When the uptrust service is enabled,
 * APPEND, FETCH, UID, AUTHENTICATE and LOGIN get proxy-specific parsers, and IDLE, LOGOUT,
 * CAPABILITY and STARTTLS are registered in both cases. Any other command name gets a generic
 * pass-through parser, which is created on first use and cached in the same map. A single status
 * response factory is shared by the decoder and every parser it uses.
 */
package net.brilara.uptrust.proxy.imap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.brilara.uptrust.proxy.imap.decode.AppendProxyCommandParser;
import net.brilara.uptrust.proxy.imap.decode.AuthenticateProxyCommandParser;
import net.brilara.uptrust.proxy.imap.decode.CapabilityProxyCommandParser;
import net.brilara.uptrust.proxy.imap.decode.FetchProxyCommandParser;
import net.brilara.uptrust.proxy.imap.decode.IdleProxyCommandParser;
import net.brilara.uptrust.proxy.imap.decode.LoginProxyCommandParser;
import net.brilara.uptrust.proxy.imap.decode.LogoutProxyCommandParser;
import net.brilara.uptrust.proxy.imap.decode.ProxyCommandParser;
import net.brilara.uptrust.proxy.imap.decode.UidProxyCommandParser;
import net.brilara.uptrust.service.IUptrustService;

import org.apache.james.imap.api.ImapConstants;
import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.decode.ImapCommandParser;
import org.apache.james.imap.decode.ImapCommandParserFactory;
import org.apache.james.imap.decode.ImapDecoder;
import org.apache.james.imap.decode.ImapDecoderFactory;
import org.apache.james.imap.decode.main.DefaultImapDecoder;
import org.apache.james.imap.decode.parser.StartTLSCommandParser;
import org.apache.james.imap.message.response.UnpooledStatusResponseFactory;

public class ProxyImapDecoderFactory implements ImapDecoderFactory {
	private final IUptrustService uptrustService;

	/**
	 * Each call to createDecoder builds its own instance, so the parser map and the parsers cached
	 * in it are never shared between decoders.
	 */
	private static final class ProxyParserFactory implements ImapCommandParserFactory {
		private final StatusResponseFactory statusResponseFactory;
		private final Map<String, ImapCommandParser> parsers;

		public ProxyParserFactory(final IUptrustService uptrustService,
				final StatusResponseFactory statusResponseFactory) {
			this.statusResponseFactory = statusResponseFactory;
			this.parsers = new HashMap<>();
			// The enabled check is read once, at construction. When the service is disabled, names
			// such as FETCH or LOGIN have no entry here, so getParser gives them the generic
			// ProxyCommandParser.
			if (!uptrustService.isDisabled()) {
				parsers.put(ImapConstants.APPEND_COMMAND.getName(),
						new AppendProxyCommandParser(statusResponseFactory));
				parsers.put(ImapConstants.FETCH_COMMAND.getName(),
						new FetchProxyCommandParser(statusResponseFactory));
				parsers.put(ImapConstants.UID_COMMAND.getName(),
						new UidProxyCommandParser(this, statusResponseFactory));
				parsers.put(ImapConstants.AUTHENTICATE_COMMAND.getName(),
						new AuthenticateProxyCommandParser(statusResponseFactory));
				parsers.put(ImapConstants.LOGIN_COMMAND.getName(),
						new LoginProxyCommandParser(statusResponseFactory));
			}
			parsers.put(ImapConstants.IDLE_COMMAND.getName(), new IdleProxyCommandParser(statusResponseFactory));
			parsers.put(ImapConstants.LOGOUT_COMMAND.getName(), new LogoutProxyCommandParser(statusResponseFactory));
			parsers.put(ImapConstants.CAPABILITY_COMMAND.getName(),
					new CapabilityProxyCommandParser(statusResponseFactory));
			parsers.put(ImapConstants.STARTTLS_COMMAND.getName(), new StartTLSCommandParser(statusResponseFactory));
		}

		@Override
		public ImapCommandParser getParser(String commandName) {
			// Names are upper-cased with Locale.ROOT so that "fetch" and "Fetch" hit the same key,
			// and so that locale-specific case rules cannot alter the key.
			final var upperCaseCommand = commandName.toUpperCase(Locale.ROOT);
			var parser = parsers.get(upperCaseCommand);
			if (parser == null) {
				// unknown commands are passed through by a generic proxy parser
				parser = new ProxyCommandParser(upperCaseCommand, statusResponseFactory);
				// The new parser is cached under its upper-cased name. For example, the first
				// "noop" creates ProxyCommandParser("NOOP", ...) and stores it, and later NOOP
				// commands reuse that parser.
				parsers.put(upperCaseCommand, parser);
			}
			return parser;
		}
	}

	/**
	 * Each call creates a fresh status response factory and parser map, so decoders never share
	 * cached parsers.
	 */
	public static final ImapDecoder createDecoder(final IUptrustService uptrustService) {
		final UnpooledStatusResponseFactory unpooledStatusResponseFactory = new UnpooledStatusResponseFactory();
		final ProxyParserFactory proxyParserFactory = new ProxyParserFactory(uptrustService,
				unpooledStatusResponseFactory);
		return new DefaultImapDecoder(unpooledStatusResponseFactory, proxyParserFactory);
	}

	public ProxyImapDecoderFactory(final IUptrustService uptrustService) {
		this.uptrustService = uptrustService;
	}

	@Override
	public ImapDecoder buildImapDecoder() {
		// Returns a new decoder on every call, using the service given to the constructor.
		return createDecoder(uptrustService);
	}

}
