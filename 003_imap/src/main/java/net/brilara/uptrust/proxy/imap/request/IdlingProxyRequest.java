/*
 * An idle request with the fixed tag "Idling" and type IDLE.
 */
package net.brilara.uptrust.proxy.imap.request;

import org.apache.james.imap.api.Tag;

public class IdlingProxyRequest extends IdleProxyRequest {

	public IdlingProxyRequest() {
		super(new Tag("Idling"), Type.IDLE);
	}
}
