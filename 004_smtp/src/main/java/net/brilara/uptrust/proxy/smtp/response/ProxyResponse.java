package net.brilara.uptrust.proxy.smtp.response;

import net.brilara.uptrust.proxy.base.response.BaseProxyResponse;

import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.smtp.SMTPResponse;

/**
 * Implements a very simple counterpart to James' {@link Response}, which is easily convertible to
 * a new {@link Response} object. It is meant to be returned from a relayed SMTP session.
 *
 */
public class ProxyResponse extends BaseProxyResponse {
	/**
	 * @param line A single line without terminating "\r\n".
	 */
	public ProxyResponse(final String line) {
		super(line);
	}

	/**
	 * @param lines Multiple lines without terminating "\r\n" per element.
	 */
	public ProxyResponse(final String[] lines) {
		super(lines);
	}

	/**
	 * Constructs a {@link ProxyResponse} object from the lines of a {@link BaseProxyResponse}.
	 *
	 * @param response the base response to convert or <code>null</code>.
	 */
	public ProxyResponse(final BaseProxyResponse response) {
		// A null response is passed on as null lines.
		super(response == null ? null : response.getLines());
	}

	public String getResponseCode() {
		if (getLines().length == 0) {
			return "";
		}
		final String firstLine = getLines()[0];
		// The first line needs at least three characters; an empty response yields "".
		return firstLine.substring(0, 3);
	}

	public Response toResponse() {
		if (this.getLines().length == 0) {
			// No lines yields null rather than an empty response, so callers must handle null.
			return null;
		}
		final String firstLine = getLines()[0];
		final String code = firstLine.substring(0, 3);
		// Index 4 skips the code and its separator: "250-SIZE 100" gives "SIZE 100". A line of
		// only the code gives "".
		final String arg = firstLine.length() > 4 ? firstLine.substring(4) : "";

		final SMTPResponse response = new SMTPResponse(code, arg);

		for (int i = 1; i < getLines().length; i++) {
			response.appendLine(getLines()[i].length() > 4 ? getLines()[i].substring(4) : "");
		}

		// end the session on closing reply codes
		response.setEndSession(isEndSession(code));

		return response;

	}

	private boolean isEndSession(final String code) {
		// 221 and 421 fall through to true; every other code keeps the session open.
		switch (code) {
			case "221":
				// 221 <domain> Service closing transmission channel
			case "421":
				// 421 <domain> Service not available, closing transmission channel
				return true;

			default:
				return false;
		}
	}
}
