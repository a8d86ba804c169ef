/*
 * Builds an IMAP ENVELOPE from a message's headers. Each field is looked up by name and unfolded.
 * String fields are returned as is, while address fields are parsed by mime4j's lenient
 * address-list parser into James Address values. Sender and Reply-To fall back to From. Groups are
 * flattened into start and end markers around their members. A MailboxException raised while
 * reading headers propagates out of buildEnvelope.
 */
package net.brilara.uptrust.proxy.imap.encode.fetch;

import java.util.ArrayList;
import java.util.List;

import jakarta.mail.internet.MimeUtility;

import org.apache.james.imap.api.ImapConstants;
import org.apache.james.imap.message.response.FetchResponse.Envelope;
import org.apache.james.imap.message.response.FetchResponse.Envelope.Address;
import org.apache.james.imap.processor.fetch.MessageResultUtils;
import org.apache.james.mailbox.exception.MailboxException;
import org.apache.james.mailbox.model.Header;
import org.apache.james.mailbox.model.Headers;
import org.apache.james.mime4j.codec.EncoderUtil;
import org.apache.james.mime4j.dom.address.Group;
import org.apache.james.mime4j.dom.address.Mailbox;
import org.apache.james.mime4j.field.address.LenientAddressParser;

/**
 * Builds the IMAP ENVELOPE of a message or embedded message from its headers.
 */
public class EnvelopeBuilder {

    /**
     * Fields are gathered in ENVELOPE order: date, subject, from, sender, reply-to, to, cc, bcc,
     * in-reply-to, message-id; any missing one stays null.
     */
    public Envelope buildEnvelope(Headers headers) throws MailboxException {
        final String date = headerValue(headers, ImapConstants.RFC822_DATE);
        final String subject = headerValue(headers, ImapConstants.RFC822_SUBJECT);
        final Address[] from = buildAddresses(headers, ImapConstants.RFC822_FROM);
        // Sender and Reply-To default to From (RFC 3501 7.4.2).
        final Address[] sender = orElse(buildAddresses(headers, ImapConstants.RFC822_SENDER), from);
        // The fallback applies only to an absent or blank header: a header whose list parses to no
        // addresses gives an empty array, which is kept instead of From.
        final Address[] replyTo = orElse(buildAddresses(headers, ImapConstants.RFC822_REPLY_TO), from);
        final Address[] to = buildAddresses(headers, ImapConstants.RFC822_TO);
        final Address[] cc = buildAddresses(headers, ImapConstants.RFC822_CC);
        final Address[] bcc = buildAddresses(headers, ImapConstants.RFC822_BCC);
        final String inReplyTo = headerValue(headers, ImapConstants.RFC822_IN_REPLY_TO);
        final String messageId = headerValue(headers, ImapConstants.RFC822_MESSAGE_ID);
        return new EnvelopeImpl(date, subject, from, sender, replyTo, to, cc, bcc, inReplyTo, messageId);
    }

    private static Address[] orElse(Address[] addresses, Address[] defaults) {
        return addresses == null ? defaults : addresses;
    }

    /**
     * The unfolded value, or null when the header is absent or empty.
     */
    private String headerValue(Headers headers, String name) throws MailboxException {
        final Header header = MessageResultUtils.getMatching(name, headers.headers());
        if (header == null || header.getValue() == null || header.getValue().isEmpty()) {
            return null;
        }
        // Unfolding joins a value that was wrapped over several header lines back into one line.
        return MimeUtility.unfold(header.getValue());
    }

    /**
     * The addresses of the header, a group given as its start and end marker around its members;
     * null when the header is absent or blank.
     */
    private Address[] buildAddresses(Headers headers, String name) throws MailboxException {
        final Header header = MessageResultUtils.getMatching(name, headers.headers());
        if (header == null) {
            return null;
        }
        final String value = MimeUtility.unfold(header.getValue());
        // A whitespace-only value counts as absent, so it yields null rather than an empty array.
        if (value.isBlank()) {
            return null;
        }
        final List<Address> addresses = new ArrayList<>();
        // The lenient parser accepts malformed lists instead of throwing; entries it can't make
        // sense of don't surface as errors here.
        for (org.apache.james.mime4j.dom.address.Address address : LenientAddressParser.DEFAULT.parseAddressList(value)) {
            if (address instanceof Group group) {
                // A group becomes a start marker carrying the group name as mailbox name, its
                // members, then an all-null end marker; for example "team: a@x, b@y;" gives [start
                // team, a@x, b@y, end].
                addresses.add(new AddressImpl(null, null, group.getName(), null));
                group.getMailboxes().forEach(mailbox -> addresses.add(mailboxAddress(mailbox)));
                addresses.add(new AddressImpl(null, null, null, null));
            } else if (address instanceof Mailbox mailbox) {
                addresses.add(mailboxAddress(mailbox));
            }
        }
        return addresses.toArray(Address[]::new);
    }

    private Address mailboxAddress(Mailbox mailbox) {
        // The display name is re-encoded for the wire, quoted or as an encoded word as needed, and
        // is left null when there is none.
        final String name = mailbox.getName() == null ? null : EncoderUtil.encodeAddressDisplayName(mailbox.getName());
        // A route that is missing or has no entries gives a null at-domain-list.
        final String route = mailbox.getRoute() == null || mailbox.getRoute().size() == 0 ? null
                : mailbox.getRoute().toRouteString();
        // The arguments map route to at-domain-list, domain to host name, local part to mailbox
        // name and encoded display name to personal name.
        return new AddressImpl(route, mailbox.getDomain(), mailbox.getLocalPart(), name);
    }

    /**
     * Immutable holder for the four ENVELOPE address fields, any of which may be null.
     */
    private record AddressImpl(String atDomainList, String hostName, String mailboxName, String personalName)
            implements Address {
        @Override
        public String getAtDomainList() {
            return atDomainList;
        }

        @Override
        public String getHostName() {
            return hostName;
        }

        @Override
        public String getMailboxName() {
            return mailboxName;
        }

        @Override
        public String getPersonalName() {
            return personalName;
        }
    }
}
