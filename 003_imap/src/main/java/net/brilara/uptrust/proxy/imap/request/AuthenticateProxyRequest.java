/*
 * Models an IMAP AUTHENTICATE request whose display string hides any initial response. The string
 * constructor sends "tag AUTHENTICATE type data" but sets the display string "tag AUTHENTICATE
 * type *****". For example, type "plain" with data "AGFi" is sent as "t1 AUTHENTICATE plain AGFi".
 * The byte constructor carries raw client data with no command, because ProxyRequest gives it
 * NO_COMMAND. getAuthType returns the type upper-cased with the root locale, while the line sent
 * keeps the caller's case.
 */
package net.brilara.uptrust.proxy.imap.request;

import org.apache.commons.lang3.StringUtils;
import org.apache.james.imap.api.ImapConstants;
import org.apache.james.imap.api.Tag;

public class AuthenticateProxyRequest extends ProxyRequest {
	private static final String asString(final Tag tag, final String authType, final boolean moreData) {
		final StringBuilder builder = new StringBuilder(128);
		builder.append(tag.asString());
		builder.append(' ');
		builder.append(ImapConstants.AUTHENTICATE_COMMAND.getName());
		builder.append(' ');
		builder.append(authType);
		if (moreData) {
			builder.append(" *****");
		}
		return builder.toString();
	}

	private final String authType;
	private final String initialData;

	public AuthenticateProxyRequest(final Tag tag, final String authType) {
		this(tag, authType, (String) null);
	}

	public AuthenticateProxyRequest(final Tag tag, final String authType, final String initialData) {
		super(tag, ImapConstants.AUTHENTICATE_COMMAND.getName(), authType + (initialData == null ? "" : " " + initialData));
		this.authType = StringUtils.toRootUpperCase(authType);
		this.initialData = initialData;
		setAsString(asString(tag, authType, initialData != null));
	}

	public AuthenticateProxyRequest(final Tag tag, final String authType, final byte[] data) {
		super(tag, data);
		this.authType = StringUtils.toRootUpperCase(authType);
		this.initialData = null;
	}

	public String getAuthType() {
		return authType;
	}

	public String getInitialData() {
		return initialData;
	}

}
