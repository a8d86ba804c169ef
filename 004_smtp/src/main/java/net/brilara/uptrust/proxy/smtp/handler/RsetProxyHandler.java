/*
 * Forwards RSET and relays the upstream reply. The session's local state is reset only when the
 * server answers 250, so local transaction data survives a failed reset upstream.
 */
package net.brilara.uptrust.proxy.smtp.handler;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import net.brilara.uptrust.proxy.smtp.response.ProxyResponse;

public class RsetProxyHandler extends AProxyHandler {

	private static final Collection<String> COMMANDS = Collections.singleton("RSET");

	@Override
	public Collection<String> getImplCommands() {
		return COMMANDS;
	}

	@Override
	protected void doHandle(final ProxyData data) throws IOException {
		final ProxyResponse response = data.proxy.send(data.request);
		data.response = response.toResponse();

		if (!this.isValidResponse(response.getResponseCode())) {
			return;
		}

		data.session.resetState();
	}

	private boolean isValidResponse(final String respCode) {
		return "250".equals(respCode);
	}

}
