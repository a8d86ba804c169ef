/*
 * Holds the ten fields of an IMAP envelope for fetch responses. The constructor stores the values
 * as given and each getter returns its field unchanged. Nulls are not checked and arrays are not
 * copied.
 */
package net.brilara.uptrust.proxy.imap.encode.fetch;

import org.apache.james.imap.message.response.FetchResponse.Envelope;
import org.apache.james.imap.message.response.FetchResponse.Envelope.Address;

final class EnvelopeImpl implements Envelope {

    private final Address[] bcc;

    private final Address[] cc;

    private final String date;

    private final Address[] from;

    private final String inReplyTo;

    private final String messageId;

    private final Address[] replyTo;

    private final Address[] sender;

    private final String subject;

    private final Address[] to;

    /**
     * Parameters follow the IMAP envelope order (date, subject, from, sender, reply-to, to, cc,
     * bcc, in-reply-to, message-id), not the order of the fields. The six address arrays share one
     * type, so passing them in the wrong order still compiles.
     */
    public EnvelopeImpl(String date, String subject, Address[] from, Address[] sender, Address[] replyTo, Address[] to, Address[] cc, Address[] bcc, String inReplyTo, String messageId) {
        super();
        this.bcc = bcc;
        this.cc = cc;
        this.date = date;
        this.from = from;
        this.inReplyTo = inReplyTo;
        this.messageId = messageId;
        this.replyTo = replyTo;
        this.sender = sender;
        this.subject = subject;
        this.to = to;
    }

    @Override
    public Address[] getBcc() {
        // The stored array itself is returned, so a caller that changes an element also changes
        // this envelope.
        return bcc;
    }

    @Override
    public Address[] getCc() {
        return cc;
    }

    @Override
    public String getDate() {
        // A null date or subject passed to the constructor comes back here as null.
        return date;
    }

    @Override
    public Address[] getFrom() {
        return from;
    }

    @Override
    public String getInReplyTo() {
        return inReplyTo;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }

    @Override
    public Address[] getReplyTo() {
        return replyTo;
    }

    @Override
    public Address[] getSender() {
        return sender;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public Address[] getTo() {
        return to;
    }
}
