/*
 * Stand-in: org.apache.james.mailbox.MessageSequenceNumber as the host fork had it (protocols-imap
 * 3.6.0 ships it without Comparable); ordered by the number, so that it can key a TreeMap.
 */
package org.apache.james.mailbox;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

public final class MessageSequenceNumber implements Comparable<MessageSequenceNumber> {

    public static MessageSequenceNumber of(int msn) {
        Preconditions.checkArgument(msn >= 0);
        return new MessageSequenceNumber(msn);
    }

    private final int msn;

    private MessageSequenceNumber(int msn) {
        this.msn = msn;
    }

    public int asInt() {
        return msn;
    }

    @Override
    public int compareTo(MessageSequenceNumber other) {
        return Integer.compare(msn, other.msn);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MessageSequenceNumber that && msn == that.msn;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(msn);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("msn", msn).toString();
    }
}
