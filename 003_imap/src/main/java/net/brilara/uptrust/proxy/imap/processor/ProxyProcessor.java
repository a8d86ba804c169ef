/*
 * Forwards each accepted request to the upstream connection stored in the session and writes the
 * result to the client. process runs in a fixed order: connection check, STARTTLS enforcement, the
 * send through the overridable doProcess(ProxyData), then fallbacks for failure or a missing
 * reply. After that it makes one respond call, and finally either logs out on a BYE reply or
 * pushes an optional follow-up line handler. Subclasses extend behaviour by overriding
 * doProcess(ProxyData), calling super to perform the send, and getClientFollowupHandler.
 */
package net.brilara.uptrust.proxy.imap.processor;

import java.io.Closeable;
import java.io.IOException;
import java.util.Optional;

import net.brilara.uptrust.proxy.base.proxy.IProxy;
import net.brilara.uptrust.proxy.base.response.BaseProxyResponse;
import net.brilara.uptrust.proxy.imap.proxy.ImapProxy;
import net.brilara.uptrust.proxy.imap.request.ProxyRequest;
import net.brilara.uptrust.proxy.imap.response.ProxyResponse;

import org.apache.commons.lang3.Strings;
import org.apache.james.imap.api.ImapCommand;
import org.apache.james.imap.api.Tag;
import org.apache.james.imap.api.display.HumanReadableText;
import org.apache.james.imap.api.message.response.ImapResponseMessage;
import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapLineHandler;
import org.apache.james.imap.api.process.ImapProcessor;
import org.apache.james.imap.api.process.ImapSession;
import org.apache.james.imap.processor.base.AbstractChainedProcessor;
import org.apache.james.util.MDCBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyProcessor<R extends ProxyRequest> extends AbstractChainedProcessor<R> {
	private static final HumanReadableText SEND_FAILURE_TEXT = HumanReadableText.SOCKET_IO_FAILURE;
	private static final HumanReadableText NOT_CONNECTED_TEXT = new HumanReadableText(
			"net.brilara.uptrust.imap.NOT_CONNECTED", "failed. Not connected to email server.");
	private static final HumanReadableText ENFORCE_STARTTLS_TEXT = new HumanReadableText(
			"net.brilara.uptrust.imap.ENFORCE_STARTTLS", "[PRIVACYREQUIRED] Please use STARTTLS command first.");
	private static final HumanReadableText MISSING_RESPONSE_TEXT = HumanReadableText.GENERIC_FAILURE_DURING_PROCESSING;
	private static final String BYE_LINE = "* BYE";

	/**
	 * Carries one request's context between process and subclass hooks. response starts null, and
	 * each stage acts only while it is still null.
	 */
	public static class ProxyData<T extends ProxyRequest> {
		public IProxy<ProxyRequest, ProxyResponse> proxy;
		public T request;
		public ImapResponseMessage response;
		public ImapProcessor.Responder responder;
		public ImapSession session;

		public ProxyData() {
		};

		/**
		 * Copies the connection, responder and session but not the request or response, so a
		 * derived request starts with no response.
		 */
		public ProxyData(ProxyData<?> data) {
			this.proxy = data.proxy;
			this.responder = data.responder;
			this.session = data.session;
		}
	}

	protected final Logger log = LoggerFactory.getLogger(getClass());

	private final StatusResponseFactory factory;
	/**
	 * When true, this processor's requests skip STARTTLS enforcement.
	 */
	private boolean ignoreEnforceStartTls;

	public ProxyProcessor(Class<R> acceptableClass, StatusResponseFactory factory, ImapProcessor next) {
		super(acceptableClass, next);
		this.factory = factory;
	}

	@Override
	protected void doProcess(R request, ImapProcessor.Responder responder, ImapSession session) {
		log.debug("Proxy request (to server): {}", request);

		final ProxyData<R> data = createProxyData(request, responder, session);
		process(data);
	}

	private ProxyData<R> createProxyData(R request, ImapProcessor.Responder responder, ImapSession session) {
		final ProxyData<R> data = new ProxyData<>();
		data.request = request;
		data.responder = responder;
		data.session = session;
		data.proxy = getProxy(session);
		return data;
	}

	private void process(ProxyData<R> data) {
		// A missing or not-ready connection yields BAD and a session logout, but processing
		// continues. With response now set, the later steps skip sending and the BAD is still
		// written to the client.
		if (data.proxy == null || !data.proxy.isReady()) {
			log.error("Not conntected to remote server at \"{}\".", getProxyAddress(data.proxy));
			data.response = getProxyConnectionFailure(data.request);
			data.session.logout();
		}
		// Applies only when nothing failed yet, STARTTLS is supported but inactive, enforcement is
		// on and this processor is not exempt; the answer is NO rather than BAD.
		if (data.response == null && data.session.supportStartTLS() && !data.session.isTLSActive()
				&& data.session.enforceStartTLS()
				&& !isIgnoreEnforceStartTls()) {
			log.debug("Start TLS not yet activated, but is enforced by session configuration.");
			data.response = getEnforcedStartTlsFailure(data.request);
		}

		if (data.response == null) {
			try {
				doProcess(data);
				log.debug("Proxy response (to MUA): {}", data.response);
			} catch (IOException e) {
				log.error("Error communicating with server at \"" + getProxyAddress(data.proxy) + "\". Error message: "
						+ e.getMessage(), e);
				data.response = getSendFailure(data.request);
				data.session.logout();
			}
		}
		// Covers hooks that leave the response null, for example an unknown idle type or a send
		// that returned null.
		if (data.response == null) {
			log.debug("Processor {} returned null response. Creating default failure response.",
					getClass().getSimpleName());
			data.response = getMissingResponseFailure(data.request);
		}

		// Every path reaches this line, so each call writes exactly one response.
		data.responder.respond(data.response);

		// The BYE check comes first, so a logout reply never gets a follow-up handler.
		if (isLogoutResponse(data.response)) {
			data.session.logout();
		} else {
			final Optional<ImapLineHandler> followupHandler = getClientFollowupHandler(data);
			if (followupHandler.isPresent()) {
				data.session.pushLineHandler(followupHandler.get());
			}
		}
	}

	protected void doProcess(ProxyData<R> data) throws IOException {
		// Default hook does a single send through the connection; an IOException propagates to
		// process.
		data.response = data.proxy.send(data.request);
	}

	/**
	 * None by default; an override supplies a handler for the client's next line.
	 */
	protected Optional<ImapLineHandler> getClientFollowupHandler(ProxyData<R> data) {
		return Optional.empty();
	}

	private ImapResponseMessage getProxyConnectionFailure(ProxyRequest request) {
		final Tag tag = request.getTag();
		final ImapCommand command = request.getCommand();
		return getFactory().taggedBad(tag, command, NOT_CONNECTED_TEXT);
	}

	private ImapResponseMessage getSendFailure(ProxyRequest request) {
		final Tag tag = request.getTag();
		final ImapCommand command = request.getCommand();
		return getFactory().taggedBad(tag, command, SEND_FAILURE_TEXT);
	}

	private ImapResponseMessage getMissingResponseFailure(ProxyRequest request) {
		final Tag tag = request.getTag();
		final ImapCommand command = request.getCommand();
		return getFactory().taggedBad(tag, command, MISSING_RESPONSE_TEXT);
	}

	private ImapResponseMessage getEnforcedStartTlsFailure(ProxyRequest request) {
		final Tag tag = request.getTag();
		final ImapCommand command = request.getCommand();
		return getFactory().taggedNo(tag, command, ENFORCE_STARTTLS_TEXT);
	}

	@SuppressWarnings("unchecked")
	private IProxy<ProxyRequest, ProxyResponse> getProxy(ImapSession session) {
		return (IProxy<ProxyRequest, ProxyResponse>) session.getAttribute(ImapProxy.PROXY_PARAM);
	}

	protected boolean isContinuationResponse(ImapResponseMessage response) {
		return ProxyResponse.isContinue(response);
	}

	protected boolean isOkResponse(ImapResponseMessage response, Tag tag) {
		return ProxyResponse.isOk(response, tag);
	}

	protected boolean isLogoutResponse(ImapResponseMessage response) {
		if (!(response instanceof BaseProxyResponse)) {
			return false;
		}
		final BaseProxyResponse baseResponse = (BaseProxyResponse) response;
		for (String line : baseResponse.getLines()) {
			// Case-insensitive prefix match on any line. For example, "* bye closing" matches,
			// while "A1 OK done" does not.
			if (Strings.CI.startsWith(line, BYE_LINE)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected Closeable addContextToMDC(R message) {
		return MDCBuilder.create().addToContext("action", "PROXY").build();
	}

	protected StatusResponseFactory getFactory() {
		return factory;
	}

	private Object getProxyAddress(IProxy<?, ?> proxy) {
		// Gives log messages a placeholder when no connection exists.
		return proxy == null ? "N/A" : proxy.getAddress();
	}

	protected boolean isIgnoreEnforceStartTls() {
		return ignoreEnforceStartTls;
	}

	protected void setIgnoreEnforceStartTls(boolean ignoreEnforceStartTls) {
		this.ignoreEnforceStartTls = ignoreEnforceStartTls;
	}
}
