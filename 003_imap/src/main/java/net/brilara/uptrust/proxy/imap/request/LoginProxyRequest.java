/*
 * Models an IMAP LOGIN request. The command line sent is "tag LOGIN user password", while the
 * display string set through setAsString shows the user name and replaces the password with
 * "*****". Both values are kept as given for the getters.
 */
package net.brilara.uptrust.proxy.imap.request;

import org.apache.james.imap.api.ImapConstants;
import org.apache.james.imap.api.Tag;

public class LoginProxyRequest extends ProxyRequest {
	private static final String asString(final Tag tag, final String userName) {
		final StringBuilder builder = new StringBuilder(128);
		builder.append(tag.asString());
		builder.append(' ');
		builder.append(ImapConstants.LOGIN_COMMAND.getName());
		builder.append(' ');
		builder.append(userName);
		builder.append(" *****");
		return builder.toString();
	}

	private final String userName;
	private final String password;

	public LoginProxyRequest(final Tag tag, final String userName, final String password) {
		super(tag, ImapConstants.LOGIN_COMMAND.getName(), userName + ' ' + password);
		this.userName = userName;
		this.password = password;
		setAsString(asString(tag, userName));
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

}
