/*
 * Forwards RCPT TO upstream first and relays the reply. Only on 250, 251 or 252 is the recipient
 * parsed and appended to the transaction's RCPT_LIST, so the local list holds only recipients the
 * server accepted. A parse failure becomes an IOException after data.response is already set.
 */
package net.brilara.uptrust.proxy.smtp.handler;

import jakarta.mail.internet.AddressException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.brilara.uptrust.proxy.smtp.response.ProxyResponse;

import org.apache.commons.lang3.Strings;
import org.apache.james.core.MailAddress;
import org.apache.james.protocols.api.ProtocolSession;
import org.apache.james.protocols.smtp.SMTPSession;

public class RcptProxyHandler extends AProxyHandler {

	private static final Collection<String> COMMANDS = Collections.singleton("RCPT");

	static boolean isValidResponse(final String respCode) {
		switch (respCode) {
			case "250":
			case "251":
			case "252":
				return true;

			default:
				return false;
		}
	}

	@Override
	public Collection<String> getImplCommands() {
		return COMMANDS;
	}

	@Override
	protected void doHandle(final ProxyData data) throws IOException {
		final ProxyResponse response = data.proxy.send(data.request);
		data.response = response.toResponse();

		if (!isValidResponse(response.getResponseCode())) {
			return;
		}

		MailAddress address = null;

		try {
			address = this.parseAddress(data.request.getArguments());
		} catch (final AddressException e) {
			throw new IOException("Could not parse email address. Error message: " + e.getMessage(), e);
		}

		// The list is created on the first accepted recipient and then written back, so each
		// accepted RCPT adds one entry, duplicates included.
		final List<MailAddress> rcptColl = data.session.getAttachment(SMTPSession.RCPT_LIST, ProtocolSession.State.Transaction).orElseGet(ArrayList::new);
		rcptColl.add(address);
		data.session.setAttachment(SMTPSession.RCPT_LIST, rcptColl, ProtocolSession.State.Transaction);
	}

	/**
	 * Follows the same steps as the MAIL parser but with a TO: prefix: TO:<user@host> NOTIFY=NEVER
	 * yields user@host. MailAddress rejects a malformed result with AddressException.
	 */
	private MailAddress parseAddress(final String arguments) throws AddressException {
		String str = arguments;
		if (Strings.CI.startsWith(str, "to:")) {
			str = str.substring(3);
		}

		final int bracketsOpen = str.indexOf('<');
		final int bracketsClosed = str.indexOf('>');
		if (bracketsOpen != -1 && bracketsClosed != -1) {
			str = str.substring(bracketsOpen + 1, bracketsClosed);
		}

		final int routing = str.indexOf(':');
		if (routing != -1) {
			str = str.substring(routing + 1);
		}

		return new MailAddress(str.strip());
	}

}
