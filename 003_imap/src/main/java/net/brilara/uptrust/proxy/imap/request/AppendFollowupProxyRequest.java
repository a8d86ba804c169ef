/*
 * Builds the next chunk of an append literal, keeping the tag and counting down what remains.
 */
package net.brilara.uptrust.proxy.imap.request;

public class AppendFollowupProxyRequest extends AppendProxyRequest {

	public AppendFollowupProxyRequest(AppendProxyRequest request, String data) {
		super(request.getTag(), data);
		setSynched(false);
		setRemainingData(request.getRemainingData() - data.length());
		// E.g. 10 left minus a 15-character chunk gives -5, which sets this flag.
		setExpectingServerData(getRemainingData() < 0);
		setLiteralData(true);
	}
}
