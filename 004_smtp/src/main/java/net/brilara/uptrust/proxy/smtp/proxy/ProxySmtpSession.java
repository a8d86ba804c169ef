/*
 * Keeps per-session proxy state on top of James' SMTP session: the proxy used for relaying and the
 * flag that enforces STARTTLS. Both are set from outside through setters and read through
 * IProxySmtpSession. resetState sets the connection's HELO name again after the parent's reset has
 * run.
 */
package net.brilara.uptrust.proxy.smtp.proxy;

import java.util.Optional;

import net.brilara.uptrust.proxy.base.proxy.IProxy;
import net.brilara.uptrust.proxy.smtp.request.ProxyRequest;
import net.brilara.uptrust.proxy.smtp.response.ProxyResponse;

import org.apache.james.protocols.api.ProtocolSession;
import org.apache.james.protocols.api.ProtocolTransport;
import org.apache.james.protocols.smtp.SMTPConfiguration;
import org.apache.james.protocols.smtp.SMTPSessionImpl;

/**
 * Extends an SMTP session with a proxy field.
 */
public class ProxySmtpSession extends SMTPSessionImpl implements IProxySmtpSession {
	// Optional proxy function
	private IProxy<ProxyRequest, ProxyResponse> proxy;
	// Set from the server's settings
	private boolean startTLSEnforced;

	public ProxySmtpSession(final ProtocolTransport transport, final SMTPConfiguration config) {
		super(transport, config);
	}

	@Override
	public IProxy<ProxyRequest, ProxyResponse> getProxy() {
		// Returns null until setProxy has been called.
		return proxy;
	}

	public void setProxy(final IProxy<ProxyRequest, ProxyResponse> proxy) {
		this.proxy = proxy;
	}

	@Override
	public boolean isStartTLSEnforced() {
		return startTLSEnforced;
	}

	public void setStartTLSEnforced(final boolean startTLSEnforced) {
		this.startTLSEnforced = startTLSEnforced;
	}

	/**
	 * Resets the state but keeps the CURRENT_HELO_NAME attachment of the connection.
	 */
	@Override
	public void resetState() {
		// The name is read before super.resetState runs and written back after it, again in
		// Connection scope. If no name was set, nothing is written.
		final Optional<String> currentHeloName =
				getAttachment(CURRENT_HELO_NAME, ProtocolSession.State.Connection);
		super.resetState();
		currentHeloName.ifPresent(heloName -> setAttachment(CURRENT_HELO_NAME, heloName,
				ProtocolSession.State.Connection));
	}
}
