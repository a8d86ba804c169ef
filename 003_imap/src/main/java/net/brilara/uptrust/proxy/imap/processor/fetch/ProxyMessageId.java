/*
 * Wraps a long as a James MessageId, with a nested Factory that rebuilds ids from their decimal
 * text but refuses to create new ones, so every instance comes from parsing.
 */
package net.brilara.uptrust.proxy.imap.processor.fetch;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import org.apache.james.mailbox.model.MessageId;

/**
 * A {@link MessageId} which just wraps a long value.
 */
@Deprecated
public class ProxyMessageId implements MessageId {

	public static class Factory implements MessageId.Factory {

		public static final ProxyMessageId.Factory getFactory() {
			return new ProxyMessageId.Factory();
		}

		@Override
		public MessageId fromString(String serialized) {
			// Non-numeric text makes Long.parseLong throw NumberFormatException.
			return new ProxyMessageId(Long.parseLong(serialized));
		}

		@Override
		public MessageId generate() {
			throw new IllegalStateException("Can not generate message IDs for proxy.");
		}
	}

	private final long value;

	private ProxyMessageId(long value) {
		this.value = value;
	}

	public String serialize() {
		// Decimal text that fromString reads back: 42 serializes to "42" and parses to an equal
		// id.
		return String.valueOf(value);
	}

	public long getRawId() {
		return value;
	}

	@Override
	public boolean isSerializable() {
		return true;
	}

	@Override
	public final int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public final boolean equals(Object obj) {
		// Ids of other types never match, even with the same number.
		if (obj instanceof ProxyMessageId) {
			ProxyMessageId other = (ProxyMessageId) obj;
			return Objects.equal(value, other.value);
		}
		return false;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(ProxyMessageId.class).add("value", value).toString();
	}
}
