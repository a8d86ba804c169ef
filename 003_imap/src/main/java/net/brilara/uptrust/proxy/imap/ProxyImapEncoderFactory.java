/*
 * Builds the IMAP response encoder for the proxy: a dispatcher that maps each response message
 * class to one encoder and falls back to James's EndImapEncoder for any class that is not mapped.
 * When the uptrust service is enabled, the map holds the FETCH proxy encoder, the generic proxy
 * encoder and the status response encoder. When it is disabled, the FETCH encoder is left out. The
 * disabled check and the localizer choice are made again each time an encoder is built.
 */
package net.brilara.uptrust.proxy.imap;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import net.brilara.uptrust.proxy.imap.encode.ProxyResponseEncoder;
import net.brilara.uptrust.proxy.imap.encode.fetch.FetchProxyResponseEncoder;
import net.brilara.uptrust.service.IUptrustService;

import org.apache.james.imap.api.ImapMessage;
import org.apache.james.imap.api.display.Localizer;
import org.apache.james.imap.encode.ImapEncoder;
import org.apache.james.imap.encode.ImapEncoderFactory;
import org.apache.james.imap.encode.ImapResponseComposer;
import org.apache.james.imap.encode.ImapResponseEncoder;
import org.apache.james.imap.encode.StatusResponseEncoder;
import org.apache.james.imap.encode.base.EndImapEncoder;
import org.apache.james.imap.encode.main.DefaultLocalizer;

public class ProxyImapEncoderFactory implements ImapEncoderFactory {
	private final IUptrustService uptrustService;
	private final Localizer localizer;

	private static class DefaultImapEncoder implements ImapEncoder {

		/** The mapped encoders */
		private final Map<Class<? extends ImapMessage>, ImapResponseEncoder<?>> encoders;

		/** The end encoder */
		private final EndImapEncoder endImapEncoder;

		/**
		 * Creates encoder for given encoders
		 */
		private DefaultImapEncoder(final Stream<ImapResponseEncoder<?>> encoders, final EndImapEncoder endImapEncoder) {
			// Keys come from each encoder's acceptableMessages(). Guava's toImmutableMap throws
			// IllegalArgumentException on a duplicate key, so no two encoders in a stream may
			// report the same message class.
			this.encoders = encoders
					.collect(ImmutableMap.toImmutableMap(ImapResponseEncoder::acceptableMessages, Function.identity()));
			this.endImapEncoder = endImapEncoder;
		}

		@Override
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public void encode(final ImapMessage message, final ImapResponseComposer composer) throws IOException {
			// The lookup matches the exact runtime class, not assignability. A subclass of a
			// mapped message class finds no entry and is handed to endImapEncoder.
			final ImapResponseEncoder imapResponseEncoder = encoders.get(message.getClass());
			if (imapResponseEncoder != null) {
				imapResponseEncoder.encode(message, composer);
			} else {
				endImapEncoder.encode(message, composer);
			}
		}

	}

	public static final ImapEncoder createEncoder(final IUptrustService uptrustService,
			final Localizer localizerOrNull) {
		// A null localizer is replaced with a new DefaultLocalizer, so the status response encoder
		// always receives a non-null one.
		return create(uptrustService, localizerOrNull != null ? localizerOrNull : new DefaultLocalizer());
	}

	private static final ImapEncoder create(final IUptrustService uptrustService, final Localizer localizer) {
		// isDisabled() is read at build time. An encoder that has already been built keeps
		// whichever set of encoders was chosen then.
		final Stream<ImapResponseEncoder<?>> encoders = uptrustService.isDisabled() ? createDisabledEncoder(localizer)
				: createProxyEncoder(localizer);
		return new DefaultImapEncoder(encoders, new EndImapEncoder());
	}

	private static Stream<ImapResponseEncoder<?>> createProxyEncoder(final Localizer localizer) {
		return Stream.of(new FetchProxyResponseEncoder(), new ProxyResponseEncoder(),
				new StatusResponseEncoder(localizer));
	}

	private static Stream<ImapResponseEncoder<?>> createDisabledEncoder(final Localizer localizer) {
		return Stream.of(new ProxyResponseEncoder(), new StatusResponseEncoder(localizer));
	}

	public ProxyImapEncoderFactory(final IUptrustService uptrustService) {
		// Delegates to the two-argument constructor with a DefaultLocalizer.
		this(uptrustService, new DefaultLocalizer());
	}

	public ProxyImapEncoderFactory(IUptrustService uptrustService, Localizer localizer) {
		super();
		this.uptrustService = uptrustService;
		this.localizer = localizer;
	}

	@Override
	public ImapEncoder buildImapEncoder() {
		return createEncoder(uptrustService, localizer);
	}

}
