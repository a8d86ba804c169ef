/*
 * Models an argument-less IMAP LOGOUT request, whose line is the tag followed by LOGOUT.
 */
package net.brilara.uptrust.proxy.imap.request;

import org.apache.james.imap.api.ImapConstants;
import org.apache.james.imap.api.Tag;

public class LogoutProxyRequest extends ProxyRequest {
	public LogoutProxyRequest(final Tag tag) {
		super(tag, ImapConstants.LOGOUT_COMMAND.getName(), null);
	}

}
