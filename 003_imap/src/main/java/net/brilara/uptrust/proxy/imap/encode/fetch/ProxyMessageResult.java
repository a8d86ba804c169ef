/*
 * Presents a jakarta MimeMessage and its optional MessageMetaData as a James MessageResult for the
 * FETCH builder. UID, flags, dates and modseq are read from the metadata. Content, headers and the
 * MIME descriptor are derived lazily from the message and cached. ResultUtils does the parsing and
 * stores results back through the package-private setters, both for the whole message and per
 * MimePath. Set the fetch group before calling any MimePath getter, because that loading reads it.
 */
package net.brilara.uptrust.proxy.imap.encode.fetch;

import com.google.common.base.Objects;

import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.james.mailbox.MessageUid;
import org.apache.james.mailbox.ModSeq;
import org.apache.james.mailbox.exception.MailboxException;
import org.apache.james.mailbox.model.Content;
import org.apache.james.mailbox.model.FetchGroup;
import org.apache.james.mailbox.model.Header;
import org.apache.james.mailbox.model.MailboxId;
import org.apache.james.mailbox.model.MessageAttachmentMetadata;
import org.apache.james.mailbox.model.MessageId;
import org.apache.james.mailbox.model.MessageMetaData;
import org.apache.james.mailbox.model.MessageResult;
import org.apache.james.mailbox.model.MimeDescriptor;
import org.apache.james.mailbox.model.MimePath;
import org.apache.james.mailbox.model.ThreadId;
import org.apache.james.mime4j.MimeException;

public class ProxyMessageResult implements MessageResult {
	private static final String TAB = " ";

	private final MimeMessage message;
	private final MessageMetaData metaData;
	/**
	 * Holds part content per MimePath. Entries are created on first access, whether a getter or a
	 * ResultUtils setter touches them first.
	 */
	private final Map<MimePath, PartContent> partsByPath = new HashMap<>();
	private FetchGroup fetchGroup;
	private boolean mimePathContentInitialized;

	private HeadersImpl headers;
	private MimeDescriptor mimeDescriptor;
	private Content fullContent;
	private Content bodyContent;

	public ProxyMessageResult(MimeMessage msg, MessageMetaData metaData) {
		this.message = msg;
		// A null metadata is replaced by a placeholder with null fields and size 0. The delegating
		// getters then return null values instead of dereferencing a null field.
		this.metaData = metaData != null ? metaData : new MessageMetaData(null, null, null, 0, null, Optional.empty(), null, null);
	}

	public FetchGroup getFetchGroup() {
		return fetchGroup;
	}

	public void setFetchGroup(FetchGroup fetchGroup) {
		this.fetchGroup = fetchGroup;
	}

	public MessageMetaData messageMetaData() {
		return metaData;
	}

	public MailboxId getMailboxId() {
		// Messages handled here carry no mailbox id, so this is always null.
		return null;
	}

	@Override
	public MessageUid getUid() {
		return metaData.getUid();
	}

	public MessageId getMessageId() {
		return metaData.getMessageId();
	}

	public ThreadId getThreadId() {
		return metaData.getThreadId();
	}

	public Date getInternalDate() {
		return metaData.getInternalDate();
	}

	public Optional<Date> getSaveDate() {
		return metaData.getSaveDate();
	}

	public Flags getFlags() {
		return metaData.getFlags();
	}

	public ModSeq getModSeq() {
		return metaData.getModSeq();
	}

	@Override
	public long getSize() {
		try {
			// The size is measured from the parsed full content of the message, not taken from the
			// metadata. Checked loading failures are rethrown unchecked because the interface
			// method declares none.
			return getFullContent().size();
		} catch (MailboxException | IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public int compareTo(MessageResult that) {
		// Orders results by UID, matching the key used by hashCode.
		return getUid().compareTo(that.getUid());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getUid());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof ProxyMessageResult) {
			ProxyMessageResult that = (ProxyMessageResult) obj;
			// Equality compares the metadata objects; the message itself is not compared.
			return this.metaData.equals(that.metaData);
		}
		return false;
	}

	@Override
	public final Content getFullContent() throws IOException {
		// loadFullContent returns nothing usable; it stores the content through setFullContent on
		// this object, and that cached field is then returned. Later calls skip the parse.
		if (fullContent == null) {
			try {
				ResultUtils.loadFullContent(message, this);
			} catch (MimeException e) {
				// MimeException is wrapped so callers only see the IOException declared by the
				// interface.
				throw new IOException("Could not get full content.", e);
			}
		}
		return fullContent;

	}

	final void setFullContent(Content content) {
		this.fullContent = content;
	}

	@Override
	public final Content getBody() throws IOException {
		// Works like getFullContent: loadBodyContent fills the field via setBodyContent, and later
		// calls return the cached value.
		if (bodyContent == null) {
			try {
				ResultUtils.loadBodyContent(message, this);
			} catch (MimeException e) {
				throw new IOException("Could not get full content.", e);
			}
		}
		return bodyContent;
	}

	final void setBodyContent(Content content) {
		this.bodyContent = content;
	}

	@Override
	public String toString() {
		// Calls getSize, so printing a result parses the full content and can throw a
		// RuntimeException when the message can't be read.
		return "MessageResultImpl ( uid = " + getUid() + " flags = " + getFlags() + " size = " + getSize()
				+ " internalDate = " + getInternalDate() + ")";
	}

	@Override
	public Content getBody(MimePath path) {
		// Each MimePath getter first runs the loader, then reads the part entry. If the loader set
		// nothing for that path, the new empty entry returns null.
		initMimePathContent();
		PartContent partContent = getPartContent(path);
		return partContent.getBody();
	}

	@Override
	public Content getMimeBody(MimePath path) {
		initMimePathContent();
		PartContent partContent = getPartContent(path);
		return partContent.getMimeBody();
	}

	@Override
	public Content getFullContent(MimePath path) {
		initMimePathContent();
		PartContent partContent = getPartContent(path);
		return partContent.getFull();
	}

	@Override
	public Iterator<Header> iterateHeaders(MimePath path) {
		initMimePathContent();
		PartContent partContent = getPartContent(path);
		return partContent.getHeaders();
	}

	@Override
	public Iterator<Header> iterateMimeHeaders(MimePath path) {
		initMimePathContent();
		PartContent partContent = getPartContent(path);
		return partContent.getMimeHeaders();
	}

	/**
	 * These setters are the callbacks ResultUtils uses while loading parts. Each one creates the
	 * path's entry if needed.
	 */
	void setBodyContent(MimePath path, Content content) {
		PartContent partContent = getPartContent(path);
		partContent.setBody(content);
	}

	void setMimeBodyContent(MimePath path, Content content) {
		PartContent partContent = getPartContent(path);
		partContent.setMimeBody(content);
	}

	void setFullContent(MimePath path, Content content) {
		PartContent partContent = getPartContent(path);
		partContent.setFull(content);
	}

	void setHeaders(MimePath path, Iterator<Header> headers) {
		PartContent partContent = getPartContent(path);
		partContent.setHeaders(headers);
	}

	void setMimeHeaders(MimePath path, Iterator<Header> headers) {
		PartContent partContent = getPartContent(path);
		partContent.setMimeHeaders(headers);
	}

	private void initMimePathContent() {
		// Only the flag skips loading; otherwise every MimePath getter call reruns
		// loadMessageResult.
		if (mimePathContentInitialized) {
			return;
		}

		try {
			// The loader fills part content according to the fetch group, so setFetchGroup must
			// come first. Checked exceptions are wrapped because the MimePath getters declare
			// none.
			ResultUtils.loadMessageResult(message, getFetchGroup(), this);
		} catch (IOException | MimeException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private PartContent getPartContent(MimePath path) {
		// Getters and setters share one entry per path, keyed by MimePath equality.
		return partsByPath.computeIfAbsent(path, any -> new PartContent());
	}

	/**
	 * A plain holder for the body, MIME body, full content and header iterators of one part.
	 */
	private static final class PartContent {
		private Content body;
		private Content mimeBody;
		private Content full;
		private Iterator<Header> headers;
		private Iterator<Header> mimeHeaders;

		public Content getBody() {
			return body;
		}

		public void setBody(Content body) {
			this.body = body;
		}

		Content getMimeBody() {
			return mimeBody;
		}

		void setMimeBody(Content mimeBody) {
			this.mimeBody = mimeBody;
		}

		public Content getFull() {
			return full;
		}

		public void setFull(Content full) {
			this.full = full;
		}

		public Iterator<Header> getHeaders() {
			return headers;
		}

		public void setHeaders(Iterator<Header> headers) {
			this.headers = headers;
		}

		Iterator<Header> getMimeHeaders() {
			return mimeHeaders;
		}

		void setMimeHeaders(Iterator<Header> mimeHeaders) {
			this.mimeHeaders = mimeHeaders;
		}
	}

	/**
	 * @see org.apache.james.mailbox.model.MessageResult#getMimeDescriptor()
	 */
	@Override
	public MimeDescriptor getMimeDescriptor() {
		if (mimeDescriptor == null) {
			try {
				// The descriptor is parsed from the full content stream, so the first call also
				// loads and caches the full content.
				mimeDescriptor = MimeDescriptorImpl.build(getFullContent().getInputStream());
			} catch (IOException | MimeException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		return mimeDescriptor;
	}

	/**
	 * @see org.apache.james.mailbox.model.MessageResult#getHeaders()
	 */
	@Override
	public HeadersImpl getHeaders() {
		if (headers == null) {
			try {
				// Headers come from the message through ResultUtils.createHeaders on first use and
				// are cached. An IOException is rethrown unchecked.
				headers = new HeadersImpl(message);
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		return headers;
	}

	@Override
	public List<MessageAttachmentMetadata> getLoadedAttachments() {
		// Attachments are never loaded here, so the list is always empty.
		return Collections.emptyList();
	}
}
