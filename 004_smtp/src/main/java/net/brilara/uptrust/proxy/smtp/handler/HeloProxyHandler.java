/*
 * Handles HELO by storing the mode HELO and the raw argument as the HELO name at connection scope,
 * then leaving the rest to AProxyHandler.doHandle.
 */
package net.brilara.uptrust.proxy.smtp.handler;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import org.apache.james.protocols.api.ProtocolSession;
import org.apache.james.protocols.smtp.SMTPSession;

public class HeloProxyHandler extends AProxyHandler {

	private static final Collection<String> COMMANDS = Collections.singleton("HELO");

	@Override
	public Collection<String> getImplCommands() {
		return COMMANDS;
	}

	@Override
	protected void doHandle(final ProxyData data) throws IOException {
		// Set before delegating, so these values stay recorded even if forwarding then throws.
		data.session.setAttachment(SMTPSession.CURRENT_HELO_MODE, "HELO", ProtocolSession.State.Connection);
		data.session.setAttachment(SMTPSession.CURRENT_HELO_NAME, data.request.getArguments(), ProtocolSession.State.Connection);
		super.doHandle(data);
	}

}
