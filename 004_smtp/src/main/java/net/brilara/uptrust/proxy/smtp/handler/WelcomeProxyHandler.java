/*
 * Produces the greeting for a new client by opening the upstream connection with proxy.connect and
 * passing the server's greeting through. A missing proxy, an unknown host or any other IOException
 * while connecting instead gives the client a 554 reply marked to end the session.
 */
package net.brilara.uptrust.proxy.smtp.handler;

import java.io.IOException;
import java.net.UnknownHostException;

import net.brilara.uptrust.proxy.base.proxy.IProxy;
import net.brilara.uptrust.proxy.smtp.proxy.IProxySmtpSession;
import net.brilara.uptrust.proxy.smtp.request.ProxyRequest;
import net.brilara.uptrust.proxy.smtp.response.ProxyResponse;

import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.api.handler.ConnectHandler;
import org.apache.james.protocols.smtp.SMTPResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WelcomeProxyHandler implements ConnectHandler<IProxySmtpSession> {

	private static final Logger LOG = LoggerFactory.getLogger(WelcomeProxyHandler.class);

	@Override
	public Response onConnect(final IProxySmtpSession session) {
		IProxy<ProxyRequest, ProxyResponse> proxy = session.getProxy();
		if (proxy == null) {
			LOG.error("No proxy configured.");
			final SMTPResponse response = new SMTPResponse("554", "Server not correctly configured to receive requests.");
			response.setEndSession(true);
			return response;
		}

		try {
			final ProxyResponse welcomeMsg = proxy.connect();
			LOG.debug("Welcome message: {}", welcomeMsg);
			return welcomeMsg.toResponse();
		} catch (final UnknownHostException e) {
			LOG.error("Could not connect to \"" + proxy.getAddress() + "\". Unknown host. Error message: " + e.getMessage(), e);
			final SMTPResponse response = new SMTPResponse("554", "Unknown host: " + proxy.getAddress());
			response.setEndSession(true);
			return response;
		} catch (final IOException e) {
			LOG.error("Error connecting to \"" + proxy.getAddress() + "\". Error message: " + e.getMessage(), e);
			final SMTPResponse response = new SMTPResponse("554", "Connection error to: " + proxy.getAddress());
			response.setEndSession(true);
			return response;
		}
	}

}
