package net.brilara.uptrust.proxy.smtp.proxy;

import net.brilara.uptrust.proxy.base.proxy.IProxy;
import net.brilara.uptrust.proxy.smtp.request.ProxyRequest;
import net.brilara.uptrust.proxy.smtp.response.ProxyResponse;

import org.apache.james.protocols.smtp.SMTPSession;

/**
 * Extends {@link SMTPSession} with access to a proxy that is kept for the whole SMTP session.
 */
public interface IProxySmtpSession extends SMTPSession {
	/**
	 * Exposes the proxy used by this session.
	 *
	 * @return The proxy of this session.
	 */
	IProxy<ProxyRequest, ProxyResponse> getProxy();

	/**
	 * Tells if the client must issue STARTTLS before any other command.
	 *
	 * @return <code>true</code> if STARTTLS is enforced by the server's settings.
	 */
	boolean isStartTLSEnforced();

	/**
	 * Gives a quick indication if an inbound connection is in process or not. This is just a
	 * more semantical wrapper.
	 *
	 * @return <code>true</code> if an inbound connection is in process and
	 *     <code>false</code> otherwise.
	 */
	default boolean isInboundConnection() {
		// Inbound is defined as relaying not allowed, so this is always the exact opposite of
		// isOutboundConnection.
		return !isRelayingAllowed();
	}

	/**
	 * Gives a quick indication if an outbound connection is in process or not. This is just a
	 * more semantical wrapper.
	 *
	 * @return <code>true</code> if an outbound connection is in process and
	 *     <code>false</code> otherwise.
	 */
	default boolean isOutboundConnection() {
		// Direction follows only the relaying flag, so whatever sets relaying also decides inbound
		// versus outbound.
		return isRelayingAllowed();
	}
}
