/*
 * Picks out the messages in the given UID ranges whose BODYSTRUCTURE shows no encrypted part,
 * downloads them in full and hands each one to the append processor before removing the originals.
 * handle drives a chain of requests: a UID FETCH of BODYSTRUCTURE through the general processor, a
 * full fetch through the fetch processor, one APPEND per message, then UID STORE and UID EXPUNGE
 * through the general processor. Each request writes into its own RecordingResponder, so the
 * replies are inspected here and not passed on as they come. The static counter tagNo is raised
 * once per handle call and ends every tag of that run.
 */
package net.brilara.uptrust.proxy.imap.processor.folder.encryption;

import jakarta.mail.Flags;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.LazyLog;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.uptrust.proxy.imap.literal.LiteralData;
import net.brilara.uptrust.proxy.imap.literal.LiteralInfo;
import net.brilara.uptrust.proxy.imap.literal.LiteralUtil;
import net.brilara.uptrust.proxy.imap.processor.GeneralProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.append.AppendProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.fetch.FetchProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.folder.FolderState;
import net.brilara.uptrust.proxy.imap.processor.folder.UserFolder;
import net.brilara.uptrust.proxy.imap.request.AppendProxyRequest;
import net.brilara.uptrust.proxy.imap.request.FetchProxyRequest;
import net.brilara.uptrust.proxy.imap.request.ProxyRequest;
import net.brilara.uptrust.proxy.imap.response.FetchProxyResponse;
import net.brilara.uptrust.proxy.imap.response.ProxyResponse;
import net.brilara.uptrust.proxy.imap.response.RecordingResponder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.james.imap.api.ImapConstants;
import org.apache.james.imap.api.Tag;
import org.apache.james.imap.api.message.BodyFetchElement;
import org.apache.james.imap.api.message.FetchData;
import org.apache.james.imap.api.message.IdRange;
import org.apache.james.imap.api.message.UidRange;
import org.apache.james.imap.api.message.response.ImapResponseMessage;
import org.apache.james.imap.api.message.response.StatusResponse;
import org.apache.james.imap.api.process.ImapSession;
import org.apache.james.imap.message.response.ImmutableStatusResponse;
import org.apache.james.mailbox.MessageSequenceNumber;
import org.apache.james.mailbox.MessageUid;
import org.apache.james.mailbox.model.MessageMetaData;
import org.apache.james.mailbox.model.MessageRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Re-writes the unencrypted messages of a folder through the proxy's own processors. It appends a
 * copy of each one, flags the originals \Deleted and then expunges them by UID. Each step runs only
 * if the one before it succeeded, so a failure never leaves a message without some copy.
 */
public class OnFolderAccessEncryption implements IOnFolderAccessEncryption {
	private static final Logger LOG = LoggerFactory.getLogger(OnFolderAccessEncryption.class);

	/**
	 * The quote characters are not SimpleDateFormat pattern letters, so they are printed as is,
	 * giving the quoted date-time form APPEND expects; Locale.US fixes the English month
	 * abbreviations. SimpleDateFormat is not thread-safe, hence the lock in createAppendRequest.
	 */
	private static final SimpleDateFormat INTERNALDATE_FORMAT =
			new SimpleDateFormat("\"dd-MMM-yyyy HH:mm:ss Z\"", Locale.US);

	/** Pattern for extracting message UIDs out of an IMAP response message. */
	private static final Pattern UID_PATTERN = Pattern.compile("UID (\\d+)", Pattern.CASE_INSENSITIVE);

	/** Name of the RegEx group for the Content-Type of a message. */
	private static final String CONTENT_TYPE_GROUP = "ContentType";

	/** Name of the RegEx group for the Content-Type parameters of a message. */
	private static final String CONTENT_TYPE_PARAMETERS_GROUP = "ContentTypeParam";

	/** Pattern for finding encrypted messages in a IMAP BODYSTRUCTURE statement. */
	private static final Pattern ENCRYPTED_PATTERN;
	static {
		// Builds a case-insensitive regex that finds a quoted type/subtype pair for PGP or S/MIME
		// encrypted content after the word BODYSTRUCTURE. It captures that pair, plus the
		// parameter list in parentheses if one directly follows it.
		StringBuilder builder = new StringBuilder(200);
		builder.append("BODYSTRUCTURE");
		// The greedy ".*" backtracks, so the match settles on the last listed content type in the
		// line, not the first.
		builder.append(" .*\\(");
		builder.append("(?<");
		builder.append(CONTENT_TYPE_GROUP);
		builder.append(">");
		for (String contentType : new String[] {"application/pgp-encrypted", "application/pkcs7-mime",
				"application/x-pkcs7-mime"}) {
			int index = contentType.indexOf('/');
			builder.append('"');
			builder.append(contentType.substring(0, index));
			builder.append("\" \"");
			builder.append(contentType.substring(index + 1));
			builder.append("\"|");
		}
		// Drops the '|' left behind by the final alternative.
		builder.deleteCharAt(builder.length() - 1);
		builder.append(')');
		builder.append("(?: \\((?<");
		builder.append(CONTENT_TYPE_PARAMETERS_GROUP);
		// The possessive "[^)]*+" takes everything up to the first ')', which is the end of the
		// parameter list.
		builder.append(">[^)]*+");
		builder.append(")\\))?");
		ENCRYPTED_PATTERN = Pattern.compile(builder.toString(), Pattern.CASE_INSENSITIVE);
	}

	/**
	 * Shared by every instance and not reset, so tags from separate runs differ only by this
	 * number.
	 */
	private static int tagNo = 0;

	/**
	 * Requests built here are sent through these processors, as a client's own would be. The
	 * general one takes a command name plus its raw argument string.
	 */
	private final FetchProxyProcessor fetchProcessor;
	private final AppendProxyProcessor appendProcessor;
	private final GeneralProxyProcessor generalProcessor;

	/**
	 * Instantiate this encryption.
	 * 
	 * @param fetchProcessor Processor for "FETCH" requests
	 * @param appendProcessor Processor for "APPEND" requests
	 * @param generalProcessor Processor for "general" IMAP requests
	 */
	public OnFolderAccessEncryption(FetchProxyProcessor fetchProcessor, AppendProxyProcessor appendProcessor,
			GeneralProxyProcessor generalProcessor) {
		super();

		this.fetchProcessor = fetchProcessor;
		this.appendProcessor = appendProcessor;
		this.generalProcessor = generalProcessor;
	}

	/*
	 * (non-Javadoc)
	 * @see net.brilara.uptrust.proxy.imap.processor.folder.encryption
	 * .IOnFolderAccessEncryption#handle
	 * (net.brilara.uptrust.proxy.imap.processor.folder.UserFolder, java.lang.Iterable,
	 * org.apache.james.imap.api.process.ImapSession)
	 */
	@Override
	public void handle(UserFolder folder, Iterable<UidRange> uids, ImapSession session) {
		FolderState state = folder.state();
		String folderName = folder.folder();

		// Appending to and expunging a read-only folder cannot work, so nothing is even fetched.
		if (state.readOnly()) {
			LOG.info("Cannot encrypt messages in folder {}, as the folder is in read-only mode.", folderName);
			return;
		}

		// Raised before any tag is built, so every request of this run carries the same new
		// number.
		tagNo++;
		SortedSet<MessageUid> unencryptedUids = getChangedMsgIds(uids, session);
		if (unencryptedUids.isEmpty()) {
			LOG.debug("No unencrypted messages found.");
			return;
		}
		LOG.info("Messages with UID(s) {} in folder {} need to be encrypted.",
				new LazyLog(() -> unencryptedUids.stream().map(MessageUid::asLong).toList()), folder.folder());

		SortedMap<MessageUid, Pair<MessageMetaData, MimeMessage>> msgs = fetchMessages(unencryptedUids, session);
		if (msgs.isEmpty()) {
			LOG.info("Could not fetch any message to encrypt.");
			return;
		}

		SortedSet<MessageUid> appendedOldUids = appendMessages(msgs, folderName, session);
		// Messages that could not be fetched are also counted here as not appended.
		if (unencryptedUids.size() != appendedOldUids.size()) {
			LOG.info("Could not append messages for UID(s): {}", new LazyLog(
					() -> unencryptedUids.stream().filter(uid -> !appendedOldUids.contains(uid)).map(MessageUid::asLong).toList()));
		}
		if (appendedOldUids.isEmpty()) {
			LOG.debug("Could not append any message.");
			return;
		}

		// Returns without expunging, because the originals are not flagged \Deleted.
		if (!addDeletedFlag(appendedOldUids, session)) {
			LOG.info("Could not add \"DELETED\" flag to messages, so there are now duplicate versions of "
					+ "messages in folder {}. Obsolete messages have UIDs: {}", folderName,
					new LazyLog(() -> appendedOldUids.stream().map(MessageUid::asLong).toList()));
			return;
		}

		if (!expungeFolder(appendedOldUids, folderName, session)) {
			LOG.info("Could not expunge folder {}.", folderName);
		}
	}

	/**
	 * Returns the UIDs of messages that count as unencrypted. The set is emptied unless the final
	 * recorded response is a ProxyResponse whose lines end with this request's tagged OK.
	 */
	private SortedSet<MessageUid> getChangedMsgIds(Iterable<UidRange> uids, ImapSession session) {
		LOG.debug("Checking for unencrypted messages for UID: {}", uids);

		RecordingResponder responder = new RecordingResponder();
		Tag tag = new Tag("FBS" + tagNo);
		ProxyRequest request = new ProxyRequest(tag, ImapConstants.UID_COMMAND.getName(),
				ImapConstants.FETCH_COMMAND.getName() + ' ' + toUidsString(uids) + " (UID BODYSTRUCTURE)");
		generalProcessor.process(request, responder, session);

		boolean isOkResponse = false;
		TreeSet<MessageUid> unencryptedUids = new TreeSet<>();
		for (ImapResponseMessage message : responder.getResponses()) {
			// Any other response type makes the whole result invalid, even if earlier lines held
			// UIDs.
			if (!(message instanceof ProxyResponse)) {
				isOkResponse = false;
				break;
			}
			// Overwritten by each response, so only the last ProxyResponse decides the outcome.
			isOkResponse = gatherUnencryptedUids((ProxyResponse) message, tag, unencryptedUids);
		}
		if (!isOkResponse) {
			LOG.debug("No OK response received.");
			unencryptedUids.clear();
		}

		LOG.debug("Unencrypted message UIDs: {}",
				new LazyLog(() -> unencryptedUids.stream().map(MessageUid::asLong).toList()));
		return unencryptedUids;
	}

	/**
	 * Turns each range into IMAP sequence-set syntax. For example, ranges 5–5, 7–9 and 10–MAX give
	 * "5,7:9,10:*". At least one range is needed: with none, deleteCharAt(-1) throws
	 * StringIndexOutOfBoundsException.
	 */
	private String toUidsString(Iterable<UidRange> uids) {
		StringBuilder builder = new StringBuilder();
		for (UidRange range : uids) {
			builder.append(range.getLowVal().asLong());
			if (!range.getLowVal().equals(range.getHighVal())) {
				builder.append(':');
				if (range.getHighVal().equals(MessageUid.MAX_VALUE)) {
					builder.append('*');
				} else {
					builder.append(range.getHighVal().asLong());
				}
			}
			builder.append(',');
		}
		builder.deleteCharAt(builder.length() - 1);
		return builder.toString();
	}

	/**
	 * Adds the UID of every untagged line not judged encrypted. It returns as soon as the line
	 * with this tag appears, with true only for a tagged OK, and false if that line never appears.
	 */
	private boolean gatherUnencryptedUids(ProxyResponse response, Tag tag, Collection<MessageUid> uids) {
		String okResponse = tag.asString() + " OK";
		for (String line : response.getLines()) {
			if (Strings.CI.startsWith(line, tag.asString())) {
				return Strings.CI.startsWith(line, okResponse);
			}

			// A match alone does not make a message encrypted. It is skipped when the type has no
			// parameter list, when the list lacks "smime-type", or when it names "enveloped-data".
			// Thus application/pkcs7-mime with smime-type "signed-data" is still collected as
			// unencrypted.
			Matcher encMatcher = ENCRYPTED_PATTERN.matcher(line);
			if (encMatcher.find()) {
				String params = encMatcher.group(CONTENT_TYPE_PARAMETERS_GROUP);
				if (params == null || !Strings.CI.contains(params, "\"smime-type\"")
						|| Strings.CI.contains(params, "\"enveloped-data\"")) {
					continue;
				}
			}

			// Lines without a matched encrypted type also land here, so any untagged line without
			// a UID gets logged.
			Matcher uidMatcher = UID_PATTERN.matcher(line);
			if (uidMatcher.find()) {
				uids.add(MessageUid.of(Long.parseLong(uidMatcher.group(1))));
			} else {
				LOG.info("Found no UID in response, despite one was expected: {}", line);
			}
		}
		return false;
	}

	/**
	 * Issues one UID FETCH for UID, INTERNALDATE, FLAGS and the full RFC822 body, and maps each
	 * UID to its metadata and parsed message. Fetch responses are gathered until the first
	 * non-fetch response, which must be an OK status for the result to be kept.
	 */
	private SortedMap<MessageUid, Pair<MessageMetaData, MimeMessage>> fetchMessages(Collection<MessageUid> uids,
			ImapSession session) {
		LOG.debug("Fetching messages for UIDs: {}", new LazyLog(
				() -> uids.stream().map(MessageUid::asLong).toList()));

		Tag tag = new Tag("FMSG" + tagNo);
		FetchProxyRequest request = new FetchProxyRequest(tag);
		request.setFetch(FetchData.builder().fetch(new FetchData.Item[] {FetchData.Item.UID,
				FetchData.Item.INTERNAL_DATE, FetchData.Item.FLAGS}).add(BodyFetchElement.createRFC822(), true)
				.build());
		// Each UID becomes its own single-message range.
		request.setIdSet(
				uids.stream().map(MessageRange::one).map(IdRange::from).collect(Collectors.toList()).toArray(
						new IdRange[uids.size()]));
		request.setUseUids(true);

		RecordingResponder responder = new RecordingResponder();
		fetchProcessor.process(request, responder, session);

		boolean isOkResponse = false;
		SortedMap<MessageUid, Pair<MessageMetaData, MimeMessage>> msgs = new TreeMap<>();
		for (ImapResponseMessage message : responder.getResponses()) {
			if (message instanceof FetchProxyResponse fpr) {
				gatherMessages(fpr, msgs);
				continue;
			}
			if (message instanceof ImmutableStatusResponse isr) {
				isOkResponse = (isr.getServerResponseType() == StatusResponse.Type.OK);
			} else {
				isOkResponse = false;
			}
			break;
		}
		// This empties the caller's UID collection and drops the messages already gathered.
		if (!isOkResponse) {
			LOG.debug("No OK response received.");
			uids.clear();
			msgs.clear();
		}

		LOG.debug("Fetched messages for UIDs: {}", msgs.keySet());
		return msgs;
	}

	private void gatherMessages(FetchProxyResponse response,
			SortedMap<MessageUid, Pair<MessageMetaData, MimeMessage>> msgs) {
		// Entries without a UID cannot be keyed and are dropped. An entry whose message is missing
		// is still stored, with a null message.
		for (MessageSequenceNumber msn : response.getMetadata().keySet()) {
			MessageMetaData meta = response.getMetadata().get(msn);
			if (meta.getUid() == null) {
				LOG.debug("UID not known for MSN: {}", msn);
				continue;
			}
			MimeMessage msg = response.getMessages().get(msn);
			if (msg == null) {
				LOG.debug("Message not known for MSN: {}", msn);
			}
			msgs.put(meta.getUid(), Pair.of(meta, msg));
		}
	}

	/**
	 * Appends each message separately and returns the original UIDs whose append got a tagged OK.
	 * A message that cannot be turned into bytes is skipped, and the loop carries on.
	 */
	private SortedSet<MessageUid> appendMessages(Map<MessageUid, Pair<MessageMetaData, MimeMessage>> msgs,
			String folder, ImapSession session) {
		LOG.debug("Appending messages for UIDs: {}", new LazyLog(
				() -> msgs.keySet().stream().map(MessageUid::asLong).toList()));

		TreeSet<MessageUid> appendedOldUids = new TreeSet<>();
		RecordingResponder responder = new RecordingResponder();
		for (MessageUid uid : msgs.keySet()) {
			MessageMetaData meta = msgs.get(uid).getLeft();
			byte[] msgBytes;
			try {
				msgBytes = MessageUtil.asBytes(msgs.get(uid).getRight());
			} catch (MessagingException e) {
				LOG.info("Could not read message.", e);
				continue;
			}

			// The tag joins the original UID with the run number, so each append in one run has
			// its own tag.
			Tag tag = new Tag("APP" + uid.asLong() + tagNo);
			AppendProxyRequest req = createAppendRequest(tag, session, meta, folder, msgBytes);
			// Line break that terminates the literal
			req.getLiteralData().read("\r\n".getBytes(Constants.ASCII_CHARSET));

			// Cleared first, so the OK check sees only this append's responses.
			responder.clear();
			appendProcessor.process(req, responder, session);
			if (isOkResponse(responder, tag)) {
				appendedOldUids.add(uid);
			}
		}

		LOG.debug("Appended messages for UIDs: {}", msgs.keySet());
		return appendedOldUids;
	}

	/**
	 * Builds the APPEND argument "folder [(flags)] [date] {n}" and attaches the bytes as the
	 * literal. For a 1234-byte message that needs no synchronization, the literal part is
	 * "{1234+}", the non-synchronizing form. Otherwise it is "{1234}".
	 */
	private AppendProxyRequest createAppendRequest(Tag tag, ImapSession session, MessageMetaData meta, String folder,
			byte[] msgBytes) {
		boolean synched = LiteralUtil.needSync(msgBytes.length, session);
		StringBuilder data = new StringBuilder(100);
		data.append(folder);
		data.append(' ');

		Flags appendFlags = getAppendFlags(meta);
		if (appendFlags != null) {
			/* flags */
			data.append('(');
			data.append(appendFlags.toString());
			data.append(')');
			data.append(' ');
		}

		if (meta.getInternalDate() != null) {
			/* optional internaldate */
			synchronized (INTERNALDATE_FORMAT) {
				data.append(INTERNALDATE_FORMAT.format(meta.getInternalDate()));
			}
			data.append(' ');
		}
		/* literal */
		data.append('{');
		data.append(msgBytes.length);
		if (!synched) {
			data.append('+');
		}
		data.append('}');

		return new AppendProxyRequest(tag, data.toString(), new LiteralData(new LiteralInfo(msgBytes.length, synched),
				msgBytes));
	}

	/**
	 * Works on a copy, so the fetched metadata keep their flags. \Recent is removed because
	 * clients cannot set it. Null is returned when no flags remain, so no empty "()" list is sent.
	 */
	private Flags getAppendFlags(MessageMetaData meta) {
		Flags flags = meta.getFlags();
		if (flags == null) {
			return null;
		}
		Flags appendFlags = new Flags(flags);
		appendFlags.remove(Flags.Flag.RECENT);

		if (appendFlags.getSystemFlags().length == 0 && appendFlags.getUserFlags().length == 0) {
			return null;
		}
		return appendFlags;
	}

	/**
	 * Sends e.g. "UID STORE 3,8 +FLAGS.SILENT (\Deleted)". SILENT stops the server from sending an
	 * untagged FETCH for each changed message.
	 */
	private boolean addDeletedFlag(Collection<MessageUid> uids, ImapSession session) {
		LOG.debug("Storing 'DELETED' flag for UIDs: {}", uids);

		Tag tag = new Tag("DEL" + tagNo);
		String arg = "STORE " + StringUtils.join(uids.stream().map(MessageUid::asLong).iterator(), ',')
				+ " +FLAGS.SILENT (\\Deleted)";
		ProxyRequest request = new ProxyRequest(tag, ImapConstants.UID_COMMAND.getName(), arg);

		RecordingResponder responder = new RecordingResponder();
		generalProcessor.process(request, responder, session);

		return isOkResponse(responder, tag);
	}

	/**
	 * The folder name is only logged. The command acts on the currently selected folder.
	 */
	private boolean expungeFolder(Collection<MessageUid> uids, String folder, ImapSession session) {
		LOG.debug("Expunging folder: {}", folder);

		Tag tag = new Tag("EXP" + tagNo);
		// UID EXPUNGE (UIDPLUS) removes only the given UIDs, so other messages that the user flagged
		// \Deleted stay in the folder.
		String arg = ImapConstants.EXPUNGE_COMMAND.getName() + ' '
				+ StringUtils.join(uids.stream().map(MessageUid::asLong).iterator(), ',');
		ProxyRequest request = new ProxyRequest(tag, ImapConstants.UID_COMMAND.getName(), arg);

		RecordingResponder responder = new RecordingResponder();
		generalProcessor.process(request, responder, session);

		return isOkResponse(responder, tag);
	}

	/**
	 * Succeeds only when the last recorded response is the tagged OK for this tag. An empty
	 * responder counts as failure.
	 */
	private boolean isOkResponse(RecordingResponder responder, Tag tag) {
		List<ImapResponseMessage> responses = responder.getResponses();
		return !responses.isEmpty() && ProxyResponse.isOk(responses.get(responses.size() - 1), tag);
	}

}
