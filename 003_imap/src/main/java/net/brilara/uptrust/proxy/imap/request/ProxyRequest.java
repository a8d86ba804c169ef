package net.brilara.uptrust.proxy.imap.request;

import java.util.Locale;

import net.brilara.uptrust.proxy.base.request.BaseProxyRequest;

import org.apache.james.imap.api.ImapCommand;
import org.apache.james.imap.api.Tag;
import org.apache.james.imap.api.message.request.ImapRequest;

/**
 * {@link BaseProxyRequest} with additional IMAP specific info.
 */
public class ProxyRequest extends BaseProxyRequest implements ImapRequest {
	/**
	 * Marks requests built from raw bytes, which carry no parsed IMAP command. isCommand() is
	 * false for them.
	 */
	public static final ImapCommand NO_COMMAND = ImapCommand.anyStateCommand("<N/A>");

	/**
	 * getCommand() always returns this shared PROXY command. The command actually sent is kept in
	 * actualCommand.
	 */
	private static final ImapCommand PROXY_COMMAND = ImapCommand.anyStateCommand("PROXY");

	private final Tag tag;
	private final ImapCommand command;
	private final ImapCommand actualCommand;
	private final String arguments;

	/**
	 * Produces "tag command" or "tag command args", for example "a1 SELECT INBOX". A null argument
	 * adds nothing, not the text "null".
	 */
	private static final String constructCommand(final Tag tag, final String command, final String additionalData) {
		final StringBuilder builder = new StringBuilder(100);
		builder.append(tag.asString());
		builder.append(' ');
		builder.append(command);
		if (additionalData != null) {
			builder.append(' ');
			builder.append(additionalData);
		}
		return builder.toString();
	}

	/**
	 * Raw-data form: it keeps the tag and has no command or arguments.
	 */
	public ProxyRequest(final Tag tag, final byte[] data) {
		super(data);
		this.tag = tag;
		this.command = PROXY_COMMAND;
		this.actualCommand = NO_COMMAND;
		this.arguments = null;
	}

	/**
	 * Constructor of {@link ProxyRequest}.
	 * 
	 * @param tag
	 *            {@link Tag} of the {@link ProxyRequest}.
	 * @param command
	 *            Command of the {@link ProxyRequest}.
	 * @param arguments
	 *            Arguments for the {@link ProxyRequest}.
	 */
	public ProxyRequest(final Tag tag, final String command, final String arguments) {
		super(constructCommand(tag, command, arguments));
		this.tag = tag;
		this.command = PROXY_COMMAND;
		// Upper-cased with the root locale so comparisons such as the LOGOUT check do not depend
		// on the default locale. The line sent keeps its original case.
		this.actualCommand = ImapCommand.anyStateCommand(command.toUpperCase(Locale.ROOT));
		this.arguments = arguments;
	}

	/**
	 * @return Real {@link ImapCommand} of the {@link ProxyRequest}.
	 */
	public ImapCommand getActualCommand() {
		return actualCommand;
	}

	/**
	 * @return Arguments of the {@link ProxyRequest}.
	 */
	public String getArguments() {
		return arguments;
	}

	public ImapCommand getCommand() {
		return command;
	}

	public Tag getTag() {
		return tag;
	}

	public boolean isCommand() {
		// False for requests built from raw bytes.
		return !NO_COMMAND.equals(getActualCommand());
	}
}
