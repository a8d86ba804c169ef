/*
 * Parses untagged FETCH response lines such as "* 4 FETCH (UID 20 FLAGS (\Seen))" into a sequence
 * number paired with a MessageMetaData holding UID, MODSEQ, flags and internal date. isMetaData
 * and parse share one whole-line pattern. Each item is then searched for separately inside the
 * parenthesised data, so item order does not matter and a missing item becomes null.
 */
package net.brilara.uptrust.proxy.imap.processor.fetch;

import jakarta.mail.Flags;
import jakarta.mail.Flags.Flag;
import jakarta.mail.internet.MailDateFormat;

import java.text.ParseException;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.james.mailbox.MessageSequenceNumber;
import org.apache.james.mailbox.MessageUid;
import org.apache.james.mailbox.ModSeq;
import org.apache.james.mailbox.model.MessageMetaData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaDataParser {

    private static final Logger LOG = LoggerFactory.getLogger(MetaDataParser.class);
    
    /**
     * Accepts any word as the command, not only FETCH, and requires the line to end with ")". The
     * data group is everything between the first "(" and the last ")".
     */
    private static final Pattern METADATA_PATTERN =
            Pattern.compile("^\\* (?<msn>\\d+) (?<cmd>[a-z]+) \\((?<data>.+)\\)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLAGS_PATTERN = Pattern.compile("FLAGS \\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern INTERNAL_DATE_PATTERN =
            Pattern.compile("INTERNALDATE \\\"([^\"]+)\\\"", Pattern.CASE_INSENSITIVE);
    /**
     * The parentheses are optional, so both "MODSEQ (12)" and "MODSEQ 12" yield 12.
     */
    private static final Pattern MODSEQ_PATTERN = Pattern.compile("MODSEQ \\(?(\\d+)\\)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern UID_PATTERN = Pattern.compile("UID \\(?(\\d+)\\)?", Pattern.CASE_INSENSITIVE);
    
    /**
     * Keys are upper case; parseFlags upper-cases each token before the lookup, so "\seen" also
     * maps to Flag.SEEN.
     */
    private static final Map<String, Flag> SYSTEM_FLAGS = new HashMap<>();
    static {
        SYSTEM_FLAGS.put("\\ANSWERED", Flag.ANSWERED);
        SYSTEM_FLAGS.put("\\DELETED", Flag.DELETED);
        SYSTEM_FLAGS.put("\\DRAFT", Flag.DRAFT);
        SYSTEM_FLAGS.put("\\FLAGGED", Flag.FLAGGED);
        SYSTEM_FLAGS.put("\\RECENT", Flag.RECENT);
        SYSTEM_FLAGS.put("\\SEEN", Flag.SEEN);
    };

    public boolean isMetaData(String line) {
        return line != null && METADATA_PATTERN.matcher(line).matches();
    }
    
    /**
     * Returns null for a null or non-matching line. Size is set to 0, and the remaining
     * MessageMetaData arguments are empty or null.
     */
    public Map.Entry<MessageSequenceNumber, MessageMetaData> parse(String line) {
        if (line == null) {
            return null;
        }
        Matcher metadataMatcher = METADATA_PATTERN.matcher(line);
        if (!metadataMatcher.matches()) {
            return null;
        }
        MessageSequenceNumber msn = MessageSequenceNumber.of(Integer.parseInt(metadataMatcher.group("msn")));
        String data = metadataMatcher.group("data");
        MessageUid uid = parseMessageUid(data);
        ModSeq modSeq = parseModSeq(data);
        Flags flags = parseFlags(data);
        Date internalDate = parseInternalDate(data);
        MessageMetaData metaData = new MessageMetaData(uid, modSeq, flags, 0, internalDate, Optional.empty(), null, null);
        return new AbstractMap.SimpleEntry<>(msn, metaData);
    }
    
    private MessageUid parseMessageUid(String metadata) {
        Matcher matcher = UID_PATTERN.matcher(metadata);
        if (!matcher.find()) {
            return null;
        }
        return MessageUid.of(Long.parseLong(matcher.group(1)));
    }
    
    private ModSeq parseModSeq(String metadata) {
        Matcher matcher = MODSEQ_PATTERN.matcher(metadata);
        if (!matcher.find()) {
            return null;
        }
        return ModSeq.of(Long.parseLong(matcher.group(1)));
    }
    
    /**
     * No FLAGS item yields null, while "FLAGS ()" yields an empty Flags. Tokens are split on
     * single spaces. Names not in SYSTEM_FLAGS are added as user flags in upper-cased form, e.g.
     * "$Junk" becomes "$JUNK".
     */
    private Flags parseFlags(String metadata) {
        Matcher matcher = FLAGS_PATTERN.matcher(metadata);
        if (!matcher.find()) {
            return null;
        }
        Flags flags = new Flags();
        String flagsStr = matcher.group(1).trim().toUpperCase(Locale.ENGLISH);
        if (!flagsStr.isEmpty()) {
            for (String flagStr : flagsStr.split(" ")) {
                if (SYSTEM_FLAGS.containsKey(flagStr)) {
                    flags.add(SYSTEM_FLAGS.get(flagStr));
                } else {
                    flags.add(flagStr);
                }
            }
        }
        return flags;
    }
    
    /**
     * A date that MailDateFormat cannot parse is logged and returned as null, so the entry is
     * still created without it.
     */
    private Date parseInternalDate(String metadata) {
        Matcher matcher = INTERNAL_DATE_PATTERN.matcher(metadata);
        if (!matcher.find()) {
            return null;
        }
        
        MailDateFormat formatter = new MailDateFormat();
        try {
            return formatter.parse(matcher.group(1));
        } catch (ParseException e) {
            LOG.error("Could not parse date. Error message: " + e.getMessage(), e);
            return null;
        }
    }
}
