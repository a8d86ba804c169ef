package net.brilara.uptrust.proxy.imap.request;

import com.google.common.base.MoreObjects;

import java.util.Arrays;

import org.apache.james.imap.api.ImapConstants;
import org.apache.james.imap.api.Tag;
import org.apache.james.imap.api.message.FetchData;
import org.apache.james.imap.api.message.IdRange;

/**
 * {@link ProxyRequest} for the <b>FETCH</b> command.
 */
public class FetchProxyRequest extends ProxyRequest {

	/** Flag that is set when UIDs (uniqueIds) should be used. */
	private boolean useUids;
	/** {@link IdRange}s for the {@link ProxyRequest}. */
	private IdRange[] idSet;
	/** {@link FetchData} defining the details to fetch. */
	private FetchData fetch;

	/**
	 * Constructor of {@link FetchProxyRequest}.
	 * 
	 * @param tag
	 *            {@link Tag} to use for the {@link FetchProxyRequest}.
	 */
	public FetchProxyRequest(final Tag tag) {
		super(tag, ImapConstants.FETCH_COMMAND.getName(), null);
	}

	/**
	 * Copy constructor of {@link FetchProxyRequest}, keeping the {@link Tag} of the given
	 * {@link FetchProxyRequest}.
	 * 
	 * @param originRequest
	 *            Origin {@link FetchProxyRequest}.
	 */
	public FetchProxyRequest(final FetchProxyRequest originRequest) {
		// Keeping the original tag means the server's tagged completion line matches both
		// requests.
		this(originRequest, originRequest.getTag());
	}

	/**
	 * Constructor of {@link FetchProxyRequest} based on the given {@link FetchProxyRequest} but with a new
	 * {@link Tag}.
	 * 
	 * @param originRequest
	 *            Origin {@link FetchProxyRequest}.
	 * @param tag
	 *            {@link Tag} to use for the new {@link FetchProxyRequest}.
	 */
	public FetchProxyRequest(final FetchProxyRequest originRequest, final Tag tag) {
		// The id ranges and fetch data are shared by reference with the origin, not duplicated.
		// Changing the origin's IdRange array also changes this request.
		super(tag, ImapConstants.FETCH_COMMAND.getName(), null);
		this.setExpectingServerData(originRequest.isExpectingServerData());
		this.setIdSet(originRequest.getIdSet());
		this.setFetch(originRequest.getFetch());
		this.setUseUids(originRequest.isUseUids());
	}

	/**
	 * @return <code>true</code> when UIDs should be used instead of IDs.
	 */
	public boolean isUseUids() {
		return useUids;
	}

	/**
	 * Set the flag to define if UIDs should be used instead of IDs.
	 * 
	 * @param useUids
	 *            <code>true</code> to use UIDs.
	 */
	public void setUseUids(final boolean useUids) {
		this.useUids = useUids;
	}

	/**
	 * @return {@link IdRange}[] of the {@link FetchProxyRequest}.
	 */
	public IdRange[] getIdSet() {
		return idSet;
	}

	/**
	 * Set the {@link IdRange}[] of the {@link FetchProxyRequest}.
	 * 
	 * @param idSet
	 *            {@link IdRange}[].
	 */
	public void setIdSet(final IdRange[] idSet) {
		this.idSet = idSet;
	}

	/**
	 * @return {@link FetchData} to define the fetch details.
	 */
	public FetchData getFetch() {
		return fetch;
	}

	/**
	 * Set the {@link FetchData} to define the fetch details.
	 * 
	 * @param fetch
	 *            {@link FetchData} to define the fetch details.
	 */
	public void setFetch(final FetchData fetch) {
		this.fetch = fetch;
	}

	@Override
	public String asString() {
		// The line is rebuilt from the fields on every call, for example "a2 UID FETCH 1:5,9
		// (FLAGS UID BODY.PEEK[])".
		final StringBuilder buffer = new StringBuilder(100);
		addCommand(buffer);
		addIdRanges(buffer);
		addFetch(buffer);
		return buffer.toString();
	}

	@Override
	public byte[] getTransferData() {
		// Transfer data comes from asString(), so changes made through the setters after
		// construction are what gets sent.
		return stringAsTransferData(asString());
	}

	private void addCommand(final StringBuilder buffer) {
		buffer.append(getTag().asString());
		// "UID" sits between the tag and the command, giving "<tag> UID FETCH".
		if (isUseUids()) {
			buffer.append(" UID");
		}
		buffer.append(' ');
		buffer.append(getActualCommand().getName());
	}

	private void addIdRanges(final StringBuilder buffer) {
		buffer.append(' ');
		final IdRange[] idRanges = getIdSet();
		// A null or empty id set is written as "*".
		if (idRanges == null || idRanges.length == 0) {
			buffer.append('*');
		} else {
			for (final IdRange idRange : idRanges) {
				addIdRange(idRange, buffer);
				buffer.append(',');
			}
			// Drops the comma that follows the last range.
			buffer.deleteCharAt(buffer.length() - 1);
		}
	}

	private void addIdRange(final IdRange idRange, final StringBuilder buffer) {
		final long low = idRange.getLowVal();
		final long high = idRange.getHighVal();
		// A range with equal ends is written as one id, for example "7" instead of "7:7".
		if (low == high) {
			addId(low, buffer);
		} else {
			addId(low, buffer);
			buffer.append(':');
			addId(high, buffer);
		}
	}

	private void addId(final long id, final StringBuilder buffer) {
		// Long.MAX_VALUE is written as "*", so a range from 10 to Long.MAX_VALUE becomes "10:*".
		if (id == Long.MAX_VALUE) {
			buffer.append('*');
		} else {
			buffer.append(id);
		}
	}

	private void addFetch(final StringBuilder buffer) {
		// The fetch data must be set before asString() is called. A null value throws
		// NullPointerException here.
		final FetchData fetch = getFetch();
		buffer.append(' ');
		buffer.append('(');
		if (fetch.contains(FetchData.Item.FLAGS)) {
			buffer.append("FLAGS ");
		}
		if (fetch.contains(FetchData.Item.INTERNAL_DATE)) {
			buffer.append("INTERNALDATE ");
		}
		if (fetch.contains(FetchData.Item.MODSEQ)) {
			buffer.append("MODSEQ ");
		}
		if (fetch.contains(FetchData.Item.UID)) {
			buffer.append("UID ");
		}
		// Any body section fetches the whole message; the other items are written as they are.
		// PEEK is used unless set-seen is requested, so the fetch does not mark the message seen.
		if (!fetch.getBodyElements().isEmpty()) {
			buffer.append("BODY");
			if (!fetch.isSetSeen()) {
				buffer.append(".PEEK");
			}
			buffer.append("[]");
		}
		// Removes the space after the last item. When no item is chosen, the list comes out as
		// "()".
		if (buffer.charAt(buffer.length() - 1) == ' ') {
			buffer.setLength(buffer.length() - 1);
		}
		buffer.append(')');
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.addValue(asString())
				.add("useUids", isUseUids())
				.add("idSet", Arrays.toString(getIdSet()))
				.add("fetch", getFetch())
				.add("expectingServerData", isExpectingServerData())
				.toString();
	}

}
