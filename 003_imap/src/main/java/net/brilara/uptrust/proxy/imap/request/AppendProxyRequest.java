/*
 * Models an IMAP APPEND request together with the literal message data that follows its command
 * line. ProxyRequest builds the command line from the tag, "APPEND" and the given arguments.
 * getTransferData adds the literal's transfer bytes only once the LiteralData reports it is
 * finished; until then it sends the command line alone. isSynched reports the synched flag of the
 * literal's info.
 */
package net.brilara.uptrust.proxy.imap.request;

import com.google.common.base.MoreObjects;

import net.brilara.uptrust.proxy.imap.literal.LiteralData;
import net.brilara.uptrust.proxy.imap.literal.LiteralInfo;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.james.imap.api.ImapConstants;
import org.apache.james.imap.api.Tag;

public class AppendProxyRequest extends ProxyRequest {
	private final LiteralData literalData;

	/**
	 * Starts with a fresh LiteralData for the given info.
	 */
	public AppendProxyRequest(final Tag tag, final String data, final LiteralInfo literalInfo) {
		this(tag, data, new LiteralData(literalInfo));
	}

	public AppendProxyRequest(final Tag tag, final String data, final LiteralData literalData) {
		super(tag, ImapConstants.APPEND_COMMAND.getName(), data);
		this.literalData = literalData;
	}

	public boolean isSynched() {
		return getLiteralData().getInfo().synched();
	}

	public LiteralData getLiteralData() {
		return literalData;
	}

	public boolean isLiteralDataComplete() {
		return getLiteralData().isFinished();
	}

	@Override
	public byte[] getTransferData() {
		final byte[] answer;
		if (isLiteralDataComplete()) {
			answer = ArrayUtils.addAll(super.getTransferData(), getLiteralData().asTransferData());
		} else {
			answer = super.getTransferData();
		}
		return answer;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.addValue(asString())
				.add("literalData", getLiteralData())
				.add("expectingServerData", isExpectingServerData())
				.toString();
	}

}
