/*
 * Wraps one outgoing request as bytes ready to send, built either from a text command that gets a
 * CRLF terminator or from literal bytes kept as given, together with a display label and a flag
 * telling whether a server reply should follow.
 */
package net.brilara.uptrust.proxy.base.request;

import com.google.common.base.MoreObjects;

import net.brilara.cryptography.Constants;

public class BaseProxyRequest implements IProxyRequest {

	private final byte[] data;

	private String stringData;

	private boolean expectingServerData = true;

	public BaseProxyRequest(final String data) {
		// The command "NOOP" becomes six bytes, N, O, O, P, CR, LF, encoded with
		// Constants.ASCII_CHARSET.
		this.data = stringAsTransferData(data);
		setAsString(data);
	}

	public BaseProxyRequest(final byte[] data) {
		this.data = data;
		// Literal bytes are labelled only by their length, so toString never shows the payload.
		setAsString("<LiteralData (" + data.length + " bytes)>");
	}

	protected byte[] stringAsTransferData(final String command) {
		return (command + "\r\n").getBytes(Constants.ASCII_CHARSET);
	}

	protected void setAsString(final String stringData) {
		this.stringData = stringData;
	}

	public String asString() {
		return stringData;
	}

	@Override
	public byte[] getTransferData() {
		return data;
	}

	public boolean isExpectingServerData() {
		return expectingServerData;
	}

	public void setExpectingServerData(boolean expectingServerData) {
		this.expectingServerData = expectingServerData;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).addValue(asString()).add("expectingServerData", isExpectingServerData()).toString();
	}

}
