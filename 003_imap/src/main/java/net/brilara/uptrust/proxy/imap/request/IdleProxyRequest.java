package net.brilara.uptrust.proxy.imap.request;

import net.brilara.cryptography.Constants;

import org.apache.james.imap.api.ImapConstants;
import org.apache.james.imap.api.Tag;

/**
 * IDLE is modeled as three requests with one tag. START sends the command, IDLE sends nothing
 * while waiting, and STOP sends DONE.
 */
public class IdleProxyRequest extends ProxyRequest {

	public enum Type {
		START, IDLE, STOP
	}

	private static final byte[] EMPTY = new byte[0];
	/**
	 * DONE is an untagged line that carries its own CRLF, so it bypasses the tagged command
	 * formatting.
	 */
	private static final byte[] DONE = "DONE\r\n".getBytes(Constants.ASCII_CHARSET);

	private final Type type;

	public IdleProxyRequest(final Tag tag, final Type type) {
		super(tag, ImapConstants.IDLE_COMMAND.getName(), type.name());
		this.type = type;
	}

	@Override
	public String asString() {
		final String answer;
		switch (getType()) {
			case START: {
				answer = getTag().asString() + ' ' + getActualCommand();
				break;
			}
			case IDLE: {
				answer = "<Idling>";
				break;
			}
			case STOP: {
				answer = "DONE";
				break;
			}
			default:
				throw new IllegalArgumentException("Unexpected value: " + getType());
		}
		return answer;
	}

	/**
	 * Converts the command into transfer data. While idling nothing is sent, stopping sends DONE, and
	 * starting sends the command without the trailing type name.
	 *
	 * @param command
	 *            Command to convert
	 * @return Transfer data for the command
	 */
	@Override
	protected byte[] stringAsTransferData(final String command) {
		final byte[] answer;
		// Relies on the type name being the last word of the built line, for example "a3 IDLE
		// IDLE" or "a3 IDLE START".
		if (command.endsWith(Type.IDLE.name())) {
			answer = EMPTY;
		} else if (command.endsWith(Type.STOP.name())) {
			answer = DONE;
		} else {
			// Cuts the type name plus its space, 6 characters for START, so "a3 IDLE START" is
			// sent as "a3 IDLE".
			answer = super.stringAsTransferData(command.substring(0, command.length() - Type.START.name().length() - 1));
		}
		return answer;
	}

	public Type getType() {
		return type;
	}

}
