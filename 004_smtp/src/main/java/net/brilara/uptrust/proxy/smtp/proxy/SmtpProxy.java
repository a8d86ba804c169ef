/*
 * Speaks SMTP to an upstream server through the base proxy. It turns base responses into
 * ProxyResponse and tells the base reader when a reply goes on to more lines. It can also issue
 * STARTTLS and check the reply.
 */
package net.brilara.uptrust.proxy.smtp.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;

import net.brilara.uptrust.proxy.base.proxy.BaseProxy;
import net.brilara.uptrust.proxy.base.response.BaseProxyResponse;
import net.brilara.uptrust.proxy.smtp.request.ProxyRequest;
import net.brilara.uptrust.proxy.smtp.response.ProxyResponse;

import org.apache.commons.lang3.Strings;

public class SmtpProxy extends BaseProxy<ProxyRequest, ProxyResponse> {
	public SmtpProxy(final InetSocketAddress address) {
		super(address);
	}

	@Override
	protected ProxyResponse toResponse(final BaseProxyResponse response) {
		return new ProxyResponse(response);
	}

	/**
	 * Responses are multiline if encoded as XXX-Yyyyyyyyyyyyy Zzzzzzzzzzzzz - where XXX might be
	 * any 3-digit statuscode.
	 */
	@Override
	protected boolean isExpectMoreLines(final String line, final ProxyRequest request) {
		// A line such as "250-SIZE 100" has '-' right after the three-digit code, so more lines
		// follow. "250 OK" ends the reply. The length check guards charAt(3).
		return line.length() >= 5 && line.charAt(3) == '-';
	}

	protected void doStartTls() throws IOException {
		final ProxyRequest request = new ProxyRequest("STARTTLS", null);
		getLog().debug("STARTTLS request: {}", request);
		write(request);
		final BaseProxyResponse response = read(request);
		getLog().debug("STARTTLS response: {}", response);

		final String[] lines = response.getLines();
		// Only the last line is checked, because in a multiline reply that line holds the final
		// status. "220 Ready" passes, while "454 TLS not available" throws.
		if (!Strings.CI.startsWith(lines[lines.length - 1], "220")) {
			throw new IOException("Failed to STARTTLS. Server answer: " + lines[lines.length - 1]);
		}
	}
}
