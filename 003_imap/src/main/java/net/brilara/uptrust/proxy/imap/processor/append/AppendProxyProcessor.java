/*
 * Handles IMAP APPEND commands passing through the proxy. It collects the message literal from the
 * client, runs it through the mail handler, and forwards the changed message to the server with a
 * corrected literal size. doProcess either answers the client while the literal is incomplete or,
 * once it is complete, rebuilds and sends the request. The follow-up line handler feeds further
 * client bytes into the request's LiteralData and re-enters processing once the literal and its
 * closing line end have arrived.
 */
package net.brilara.uptrust.proxy.imap.processor.append;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brilara.cryptography.util.MessageUtil;
import net.brilara.uptrust.proxy.base.handler.IMailHandler;
import net.brilara.uptrust.proxy.base.handler.UnchangedMailHandler;
import net.brilara.uptrust.proxy.base.proxy.IProxy;
import net.brilara.uptrust.proxy.base.response.BaseProxyResponse;
import net.brilara.uptrust.proxy.imap.literal.LiteralData;
import net.brilara.uptrust.proxy.imap.literal.LiteralInfo;
import net.brilara.uptrust.proxy.imap.literal.LiteralUtil;
import net.brilara.uptrust.proxy.imap.processor.ProxyProcessor;
import net.brilara.uptrust.proxy.imap.request.AppendProxyRequest;
import net.brilara.uptrust.proxy.imap.request.ProxyRequest;
import net.brilara.uptrust.proxy.imap.response.ProxyResponse;

import org.apache.commons.lang3.Strings;
import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapLineHandler;
import org.apache.james.imap.api.process.ImapProcessor;

/**
 * Appends E-Mails to the IMAP server
 */
public class AppendProxyProcessor extends ProxyProcessor<AppendProxyRequest> {
	/**
	 * Matches a literal size such as {120} or {120+}; only the digits are captured, so replacing
	 * the group keeps any '+' marker.
	 */
	private static final Pattern SIZE_PATTERN = Pattern.compile("\\{(\\d+)\\+?\\}");
	/**
	 * Captures the digits together with an optional '+', so replacing the group drops the marker
	 * and turns a non-synchronizing literal into a synchronizing one.
	 */
	private static final Pattern ENFORCE_SYNCHRONIZED_SIZE_PATTERN = Pattern.compile("\\{(\\d+\\+?)\\}");

	private final Session mailSession;
	private final IMailHandler mailHandler;

	public AppendProxyProcessor(final Session session, final IMailHandler mailHandler,
			final StatusResponseFactory factory, final ImapProcessor next) {
		super(AppendProxyRequest.class, factory, next);
		this.mailSession = session;
		// Without a handler, messages are forwarded through UnchangedMailHandler.
		this.mailHandler = mailHandler != null ?
				mailHandler : new UnchangedMailHandler(log);
	}

	@Override
	protected void doProcess(final ProxyData<AppendProxyRequest> data) throws IOException {
		if (data.request.isLiteralDataComplete()) {
			try {
				finishAppend(data);
			} catch (MessagingException e) {
				throw new IOException(e.getMessage(), e);
			}
		} else {
			// A synchronizing literal needs a continuation before the client sends its bytes; a
			// non-synchronizing one is sent without waiting, so nothing is answered.
			if (data.request.getLiteralData().getInfo().synched()) {
				data.response = new ProxyResponse("+ Continue");
			} else {
				data.response = new ProxyResponse(BaseProxyResponse.NO_RESPONSE);
			}
		}
	}

	private void finishAppend(final ProxyData<AppendProxyRequest> data) throws MessagingException, IOException {
		final LiteralData orgMsgData = data.request.getLiteralData();
		log.debug("Received literal data for append: {}", orgMsgData);

		// create and handle mail message
		final MimeMessage msg =
				new MimeMessage(mailSession, new ByteArrayInputStream(orgMsgData.getData()));
		// The handler changes msg in place, and its serialized form below is what the server
		// receives.
		mailHandler.handleMessage(msg);

		// send modified append data to server
		MessageUtil.trace(msg, "Message to append:", log);
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		msg.writeTo(os);
		final byte[] msgBytes = os.toByteArray();
		// Processing can change the length, so the size announced in the command is recomputed
		// from these bytes.
		final int newSize = msgBytes.length;
		// Stays synchronizing if the client used a synchronizing literal; otherwise LiteralUtil
		// decides from the new size and the session whether the synchronizing form is required.
		final boolean needsSync = orgMsgData.getInfo().synched() || LiteralUtil.needSync(newSize, data.session);
		final LiteralData msgData = createLiteralDataForMessage(msgBytes, needsSync);
		if (orgMsgData.getTrailingData() != null) {
			// Bytes that followed the literal, such as the closing line end, are appended again;
			// ISO-8859-1 maps each char back to exactly one byte.
			msgData.read(orgMsgData.getTrailingData().getBytes(StandardCharsets.ISO_8859_1));
		}
		log.debug("Processed literal data for append: {}", msgData);

		final AppendProxyRequest appendRequest = createAdjustedRequest(data.request, msgData);
		data.response = sendData(data.proxy, appendRequest);
	}

	private LiteralData createLiteralDataForMessage(final byte[] msgBytes, final boolean sync) {
		final LiteralInfo info = new LiteralInfo(msgBytes.length, sync);
		return new LiteralData(info, msgBytes);
	}

	private AppendProxyRequest createAdjustedRequest(final AppendProxyRequest orgRequest, final LiteralData msgData) throws IOException {
		// Adjust size and sync information
		String reqData = orgRequest.getArguments();
		final LiteralInfo msgInfo = msgData.getInfo();
		// For the arguments "INBOX {120+}" and a new size of 150, a synchronizing literal gives
		// "INBOX {150}" and a non-synchronizing one gives "INBOX {150+}"; only the first match is
		// replaced.
		final Pattern usedSizePattern = msgInfo.synched() ? ENFORCE_SYNCHRONIZED_SIZE_PATTERN : SIZE_PATTERN;
		final Matcher matcher = usedSizePattern.matcher(reqData);
		if (!matcher.find()) {
			// The request cannot be forwarded without a literal size to update.
			throw new IOException("Could not parse size information from request: " + orgRequest);
		}
		reqData = reqData.substring(0, matcher.start(1)) + msgInfo.size() + reqData.substring(matcher.end(1));
		return new AppendProxyRequest(orgRequest.getTag(), reqData, msgData);
	}

	private ProxyResponse sendData(final IProxy<ProxyRequest, ProxyResponse> proxy, final AppendProxyRequest appendRequest) throws IOException {
		// Non-synchronizing requests carry the command and the literal in a single send.
		if (!appendRequest.isSynched()) {
			log.debug("Append request (to server): {}", appendRequest);
			return proxy.send(appendRequest);
		} else {
			// in case of synched request, just send the command
			final ProxyRequest syncRequest = new ProxyRequest(appendRequest.getTag(),
					appendRequest.getActualCommand().getName(), appendRequest.getArguments());
			log.debug("Append command (to server): {}", appendRequest);
			final ProxyResponse response = proxy.send(syncRequest);
			log.debug("Response: {}", response);
			// check for continuation response
			if (!isContinuationResponse(response)) {
				return response;
			}

			// send the data in the follow-up request
			final LiteralData literalData = appendRequest.getLiteralData();
			final ProxyRequest dataRequest = new ProxyRequest(appendRequest.getTag(), literalData.asTransferData());
			log.debug("Append data (to server): {}", dataRequest);
			return proxy.send(dataRequest);
		}
	}

	@Override
	protected Optional<ImapLineHandler> getClientFollowupHandler(final ProxyData<AppendProxyRequest> data) {
		// No follow-up handler needed once the literal data has been read completely
		if (data.request.getLiteralData().isFinished()) {
			return Optional.empty();
		}
		// Invoked for each further chunk from the client. It stays installed until the literal is
		// finished and the trailing data ends with CRLF; it then removes itself and processes the
		// request again, which now reaches finishAppend.
		return Optional.of((session, dataBytes) -> {
			final LiteralData literalData = data.request.getLiteralData();
			literalData.read(dataBytes);
			if (literalData.isFinished() && Strings.CS.endsWith(literalData.getTrailingData(), "\r\n")) {
				session.popLineHandler();
				doProcess(data.request, data.responder, session);
			}
		});
	}
}
