/*
 * Builds a literal-data continuation of a request, reusing its tag and command name.
 */
package net.brilara.uptrust.proxy.imap.request;

public class FollowupProxyRequest extends ProxyRequest {

	public FollowupProxyRequest(ProxyRequest request, String data) {
		super(request.getTag(), request.getActualCommand().getName(), data);
		setLiteralData(true);
	}
}
