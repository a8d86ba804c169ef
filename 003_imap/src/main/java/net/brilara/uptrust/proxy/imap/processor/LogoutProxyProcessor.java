/*
 * Relays LOGOUT upstream and exempts it from STARTTLS enforcement, so a client can log out before
 * TLS is active.
 */
package net.brilara.uptrust.proxy.imap.processor;

import net.brilara.uptrust.proxy.imap.request.LogoutProxyRequest;

import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapProcessor;

public class LogoutProxyProcessor extends ProxyProcessor<LogoutProxyRequest> {
	public LogoutProxyProcessor(StatusResponseFactory factory, ImapProcessor next) {
		super(LogoutProxyRequest.class, factory, next);
		setIgnoreEnforceStartTls(true);
	}
}
