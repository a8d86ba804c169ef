package net.brilara.uptrust.proxy.imap.request;

import org.apache.james.imap.api.ImapConstants;
import org.apache.james.imap.api.Tag;

/**
 * {@link ProxyRequest} for the <b>CAPABILITY</b> command.
 */
public class CapabilityProxyRequest extends ProxyRequest {

	/**
	 * Constructor of {@link CapabilityProxyRequest}.
	 * 
	 * @param tag
	 *            {@link Tag} to use for the {@link CapabilityProxyRequest}.
	 */
	public CapabilityProxyRequest(final Tag tag) {
		// Takes no arguments, so the line sent is just "<tag> CAPABILITY".
		super(tag, ImapConstants.CAPABILITY_COMMAND.getName(), null);
	}

}
