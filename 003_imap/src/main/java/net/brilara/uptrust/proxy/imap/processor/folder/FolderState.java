/*
 * Builds a snapshot of a mailbox's state by matching each line of a proxied server response
 * against case-insensitive patterns. ignoreReadOnly derives a copy of such a snapshot that differs
 * only in the read-only flag.
 */
package net.brilara.uptrust.proxy.imap.processor.folder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brilara.uptrust.proxy.imap.response.ProxyResponse;

import org.apache.james.mailbox.MessageUid;
import org.apache.james.mailbox.model.UidValidity;

public record FolderState(int msgCount, int recent, int unseen, MessageUid uidNext, UidValidity uidValidity,
		boolean readOnly) {

	private static final Pattern MSG_COUNT_PATTERN = Pattern.compile("\\* (\\d+) exists", Pattern.CASE_INSENSITIVE);
	private static final Pattern RECENT_PATTERN = Pattern.compile("\\* (\\d+) recent", Pattern.CASE_INSENSITIVE);
	private static final Pattern UNSEEN_PATTERN = Pattern.compile("\\* OK \\[unseen (\\d+)\\]",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern UID_NEXT_PATTERN = Pattern.compile("\\* OK \\[uidnext (\\d+)\\]",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern UID_VALIDITY_PATTERN = Pattern.compile("\\* OK \\[uidvalidity (\\d+)\\]",
			Pattern.CASE_INSENSITIVE);
	/**
	 * Unlike the other patterns, this one has no "* " prefix, so with find() it also matches a
	 * line such as "A1 OK [READ-ONLY] done".
	 */
	private static final Pattern READ_ONLY_PATTERN = Pattern.compile("OK \\[read-only\\]", Pattern.CASE_INSENSITIVE);

	/**
	 * Returns a copy that keeps every field except readOnly, which is forced to false.
	 */
	public static final FolderState ignoreReadOnly(FolderState state) {
		return new FolderState(state.msgCount, state.recent, state.unseen, state.uidNext, state.uidValidity, false);
	}

	public static final FolderState parseFrom(ProxyResponse response) {
		// A null response yields null rather than a state filled with defaults.
		if (response == null) {
			return null;
		}
		// Counts stay -1 when their line is absent; uidNext defaults to -1 and uidValidity to null.
		int msgCount = -1;
		int recent = -1;
		int unseen = -1;
		MessageUid uidNext = MessageUid.of(-1);
		UidValidity uidValidity = null;
		boolean readOnly = false;
		Matcher matcher;
		// Each line sets at most one field, because the first matching pattern wins; if a field's
		// line repeats, the last one counts. For example, "* 5 EXISTS" sets msgCount to 5.
		for (String line : response.getLines()) {
			if ((matcher = MSG_COUNT_PATTERN.matcher(line)).find()) {
				// Integer.parseInt throws NumberFormatException for a digit run beyond int range,
				// which aborts the whole parse.
				msgCount = Integer.parseInt(matcher.group(1));
			} else if ((matcher = RECENT_PATTERN.matcher(line)).find()) {
				recent = Integer.parseInt(matcher.group(1));
			} else if ((matcher = UNSEEN_PATTERN.matcher(line)).find()) {
				unseen = Integer.parseInt(matcher.group(1));
			} else if ((matcher = UID_NEXT_PATTERN.matcher(line)).find()) {
				uidNext = MessageUid.of(Long.parseLong(matcher.group(1)));
			} else if ((matcher = UID_VALIDITY_PATTERN.matcher(line)).find()) {
				uidValidity = UidValidity.of(Long.parseLong(matcher.group(1)));
			} else if ((matcher = READ_ONLY_PATTERN.matcher(line)).find()) {
				readOnly = true;
			}
		}
		return new FolderState(msgCount, recent, unseen, uidNext, uidValidity, readOnly);
	}

}
