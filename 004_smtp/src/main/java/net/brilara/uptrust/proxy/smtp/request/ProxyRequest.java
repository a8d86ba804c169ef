package net.brilara.uptrust.proxy.smtp.request;

import java.util.Locale;

import net.brilara.uptrust.proxy.base.request.BaseProxyRequest;

import org.apache.james.protocols.api.Request;

/**
 * Implements a very simple counterpart to James' {@link Request}. It is meant to be sent through
 * a relayed SMTP session.
 *
 */
public class ProxyRequest extends BaseProxyRequest {
	/**
	 * Placeholder command for requests built from raw bytes.
	 */
	public static final String NO_COMMAND = "<N/A>";

	/**
	 * "MAIL" and "FROM:<x>" give "MAIL FROM:<x>"; null arguments give only the command.
	 */
	private static final String constructCommand(final String command, final String arguments) {
		final StringBuilder builder = new StringBuilder(100);
		builder.append(command);
		if (arguments != null) {
			builder.append(' ');
			builder.append(arguments);
		}
		return builder.toString();
	}

	public static final ProxyRequest from(final Request request) {
		return new ProxyRequest(request.getCommand(), request.getArgument());
	}

	private final String actualCommand;
	private final String arguments;

	/**
	 * Constructs a {@link ProxyRequest} from raw data that carries no command, so the actual
	 * command is {@link #NO_COMMAND}.
	 *
	 * @param data The raw request data.
	 */
	public ProxyRequest(final byte[] data) {
		super(data);
		actualCommand = NO_COMMAND;
		arguments = null;
	}

	public ProxyRequest(final String command, final String arguments) {
		super(constructCommand(command, arguments));
		// Locale.ROOT keeps upper-casing independent of the default locale, so "auth" always
		// becomes "AUTH".
		actualCommand = command.toUpperCase(Locale.ROOT);
		this.arguments = arguments;
		// "AUTH PLAIN <secret>" is shown as "AUTH PLAIN *****"; arguments without a space, such as
		// "LOGIN", stay unmasked. Only the string form is replaced here.
		if (actualCommand.equals("AUTH") && arguments != null) {
			// WARNING: Anything after the first " " (space) might be a credential / secret (even
			// for PLAIN) that should not be logged. In fact, the logging of anything from an
			// AUTH command would be dangerous, since it might involve some form of credential.
			final int index = arguments.indexOf(' ');
			if (index != -1) {
				final StringBuilder builder = new StringBuilder(32);
				builder.append(command);
				builder.append(' ');
				builder.append(arguments.substring(0, index));
				builder.append(" *****");
				super.setAsString(builder.toString());
			}
		}
	}

	public String getActualCommand() {
		return actualCommand;
	}

	public String getArguments() {
		return arguments;
	}
}
