/*
 * Relays LOGIN upstream and records the user name under the authenticate processor's session key.
 * The name is stored only when the server replies OK for this request's tag.
 */
package net.brilara.uptrust.proxy.imap.processor;

import java.io.Closeable;
import java.io.IOException;

import net.brilara.uptrust.proxy.imap.request.LoginProxyRequest;

import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapProcessor;
import org.apache.james.util.MDCBuilder;

public class LoginProxyProcessor extends ProxyProcessor<LoginProxyRequest> {
	private static final String LOGIN_USER_KEY = AuthenticateProxyProcessor.AUTHENTICATED_USER_KEY;

	public LoginProxyProcessor(StatusResponseFactory factory, ImapProcessor next) {
		super(LoginProxyRequest.class, factory, next);
	}

	@Override
	protected void doProcess(ProxyData<LoginProxyRequest> data) throws IOException {
		// Cleared before sending, so a failed or erroring login leaves no user from an earlier
		// login.
		data.session.setAttribute(LOGIN_USER_KEY, null);
		super.doProcess(data);

		if (!isOkResponse(data.response, data.request.getTag())) {
			return;
		}

		final String userName = data.request.getUserName();
		log.debug("Authenticated user: {}", userName);
		data.session.setAttribute(LOGIN_USER_KEY, userName);
	}

	@Override
	protected Closeable addContextToMDC(LoginProxyRequest message) {
		// The action uses the actual command name rather than a fixed label.
		return MDCBuilder.create().addToContext("action", message.getActualCommand().getName()).build();
	}
}
