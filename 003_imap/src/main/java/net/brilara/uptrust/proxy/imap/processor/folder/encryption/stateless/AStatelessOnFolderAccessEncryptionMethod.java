package net.brilara.uptrust.proxy.imap.processor.folder.encryption.stateless;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brilara.uptrust.proxy.imap.processor.AuthenticateProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.ProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.folder.FolderState;
import net.brilara.uptrust.proxy.imap.processor.folder.IOnFolderAccessMethod;
import net.brilara.uptrust.proxy.imap.processor.folder.UserFolder;
import net.brilara.uptrust.proxy.imap.processor.folder.encryption.FolderStateCache;
import net.brilara.uptrust.proxy.imap.processor.folder.encryption.IOnFolderAccessEncryption;
import net.brilara.uptrust.proxy.imap.request.ProxyRequest;
import net.brilara.uptrust.proxy.imap.response.ProxyResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.james.imap.api.ImapConstants;
import org.apache.james.imap.api.Tag;
import org.apache.james.imap.api.message.UidRange;
import org.apache.james.imap.api.process.ImapSession;
import org.apache.james.mailbox.MessageUid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for handlers that encrypt unseen messages when a folder is opened. An optional cache keeps
 * the last folder state per user and folder, so later opens only look at messages that arrived
 * after it.
 */
public abstract class AStatelessOnFolderAccessEncryptionMethod
	implements IOnFolderAccessMethod {
	
	/**
	 * Matches the untagged "* n RECENT" line, case-insensitive. Group 1 is the count that
	 * adjustResponse replaces.
	 */
	private static final Pattern RECENT_PATTERN =
		Pattern.compile("\\* (\\d+) recent.*+", Pattern.CASE_INSENSITIVE);

	private final IOnFolderAccessEncryption encryptor;
	protected final Logger log;
	
	private FolderStateCache cache;

	public AStatelessOnFolderAccessEncryptionMethod(
		IOnFolderAccessEncryption encryptor) {
		this.encryptor = encryptor;
		this.log = LoggerFactory.getLogger(this.getClass());
		// Checked after the fields are set, so the constructor still throws if the encryptor is
		// null.
		if (encryptor == null) {
			throw new IllegalArgumentException("Encryptor must not be null.");
		}
	}

	protected static class FolderData {
		public Optional<FolderState> oldFolderState = Optional.empty();
		public UserFolder currentUserFolder;
		public boolean canProceed;
		public Iterable<UidRange> uidRanges;
		public ImapSession session;
	}

	protected void preEncryptor(FolderData data) {
		UserFolder userFolder = data.currentUserFolder;
		log.debug("Current state in folder \"{}\" of user \"{}\": {}",
			userFolder.folder(), userFolder.user(), userFolder.state());

		if (!validate(userFolder)) {
			return;
		}

		// If no unread messages, nothing is to be done
		if (userFolder.state().unseen() <= 0) {
			log.debug("No unseen messages in folder \"{}\" for user \"{}\".",
				userFolder.folder(), userFolder.user());
			return;
		}

		data.oldFolderState = loadFolderState(data.currentUserFolder);
		// canProceed stays false unless user, folder and state are all present and the unseen
		// count is above zero.
		data.canProceed = true; // Must be set in order for the calling handler to proceed
	}

	protected void doEncryptor(FolderData data) {
		encryptor.handle(data.currentUserFolder, data.uidRanges, data.session);
	}

	protected void postEncryptor(FolderData folderData,
		ProxyProcessor.ProxyData<ProxyRequest> proxyData) {
		UserFolder newUserFolder = getUserFolder(proxyData);
		log.debug("New state in folder \"{}\" of user \"{}\": {}",
			newUserFolder.folder(), newUserFolder.user(), newUserFolder.state());

		if (!validate(newUserFolder)) {
			return;
		}

		// Stored before the response is adjusted. The next open then searches from this state's
		// UIDNEXT.
		storeFolderState(newUserFolder);

		// Adjust "Recent" response value
		if (folderData.currentUserFolder.state().recent() != 0) {
			int expectedRecent = folderData.currentUserFolder.state().recent() +
				newUserFolder.state().recent();
			adjustResponse(proxyData, expectedRecent);
		}
	}

	/**
	 * Creates a user/folder/state object from the data available.
	 *
	 * @param data for user, folder name and folder state
	 * @return user/folder/state object as represented by the data
	 */
	protected UserFolder getUserFolder(ProxyProcessor.ProxyData<ProxyRequest> data) {
		String user = (String) data.session.getAttribute(
			AuthenticateProxyProcessor.AUTHENTICATED_USER_KEY);
		// Quoting the folder name keeps cache keys the same whether or not the client quoted it.
		String folder = sanitizeFolder(data.request.getArguments());
		FolderState currentState =
			FolderState.parseFrom((ProxyResponse) data.response);
		return new UserFolder(user, folder, currentState);
	}

	/**
	 * Determines which unseen messages in the folder noted in the given data
	 * have arrived since the last stored folder state.
	 *
	 * @param orgData details the imap request (e.g. folder name)
	 * @param folderData details the folder state information (e.g. user/folder/state)
	 * @param queryFolder invoked to query the imap server using the data details
	 *
	 * @return a list of uid ranges containing all uids of unseen messages
	 * since the last stored folder state
	 * @throws IOException in case of io exceptions
	 */
	protected List<UidRange> searchUnseenMsgs(ProxyProcessor.ProxyData<ProxyRequest> orgData,
		FolderData folderData, AccessConsumer queryFolder) throws IOException {
		ProxyProcessor.ProxyData<ProxyRequest> searchData = new ProxyProcessor.ProxyData<ProxyRequest>(orgData);
		searchData.request = createSearchUnseenMsgsRequest(orgData, folderData);

		queryFolder.accept(searchData);

		if (!ProxyResponse.isOk(searchData.response,
			searchData.request.getTag())) {
			log.info("Got non-OK answer for searching for unseen " +
				"messages in folder {}.", folderData.currentUserFolder.folder());
			// A non-OK answer yields an empty list, which callers treat as nothing to encrypt.
			return Collections.EMPTY_LIST;
		}

		// Only the first response line is read. A bare "* SEARCH" with no UIDs lacks the trailing
		// space and also yields an empty list.
		String searchUidsLine = ((ProxyResponse) searchData.response).getLines()[0];
		if (!Strings.CI.startsWith(searchUidsLine, "* SEARCH ")) {
			return Collections.EMPTY_LIST;
		}

		String[] split = StringUtils.split(searchUidsLine, ' ');
		// split[0] is "*" and split[1] is "SEARCH", so UIDs start at index 2. For example, "*
		// SEARCH 4 5 9" gives single ranges that merge into 4:5 and 9.
		List<UidRange> ranges = new ArrayList<>(split.length - 2);
		for (int i = 2; i < split.length; i++) {
			ranges.add(new UidRange(MessageUid.of(Long.parseLong(split[i]))));
		}

		return UidRange.mergeRanges(ranges);
	}

	private ProxyRequest createSearchUnseenMsgsRequest(
		ProxyProcessor.ProxyData<ProxyRequest> orgData, FolderData folderData) {
		StringBuilder builder = new StringBuilder(64);

		builder.append("SEARCH UNSEEN");
		// The search is limited to UIDs from the stored UIDNEXT only while UIDVALIDITY is
		// unchanged. Otherwise the stored UIDs do not apply, and all unseen messages are searched.
		// For example, a stored UIDNEXT of 120 gives "UID SEARCH UNSEEN UID 120:*".
		if (folderData.oldFolderState.isPresent()) {
			FolderState oldFolderState = folderData.oldFolderState.get();
			if (Objects.equals(oldFolderState.uidValidity(),
				folderData.currentUserFolder.state().uidValidity())) {
				builder.append(" UID ");
				builder.append(oldFolderState.uidNext().asLong());
				builder.append(":*");
			}
		}

		String arguments = builder.toString();
		// The tag is prefixed from the client's tag so it differs from the tag of the original
		// request.
		return new ProxyRequest(new Tag("search" + orgData.request.getTag().asString()),
			ImapConstants.UID_COMMAND.getName(), arguments);
	}

	private void adjustResponse(ProxyProcessor.ProxyData<ProxyRequest> data, int expectedRecent) {
		if (!(data.response instanceof ProxyResponse)) {
			this.log.debug("Response is not a proxy response. " +
				"Cannot adjust response. Response: {}", data.response);
			return;
		}

		String[] lines = ((ProxyResponse) data.response).getLines();
		// Only the first matching line has its number replaced.
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			Matcher matcher = RECENT_PATTERN.matcher(line);
			if (matcher.matches()) {
				lines[i] = line.substring(0, matcher.start(1))
					+ expectedRecent
					+ line.substring(matcher.end(1));
				return;
			}
		}
	}

	private boolean validate(UserFolder userFolder) {
		if (userFolder.user() == null) {
			log.debug("No user given.");
			return false;
		}

		if (userFolder.folder() == null) {
			log.debug("No folder given.");
			return false;
		}

		if (userFolder.state() == null) {
			log.debug("No state given.");
			return false;
		}

		return true;
	}

	private String sanitizeFolder(String folder) {
		String stripped = folder.strip();
		// An already quoted name is kept as is. Otherwise the name is wrapped, so INBOX becomes
		// "INBOX".
		if (stripped.startsWith("\"")) {
			return stripped;
		}

		return new StringBuilder(stripped.length() + 2)
			.append('\"').append(stripped).append('\"').toString();
	}

	private Optional<FolderState> loadFolderState(UserFolder userFolder) {
		// Without a cache no old state exists, and every unseen message is searched.
		return getCache() != null
			? getCache().get(userFolder.user(), userFolder.folder())
			: Optional.empty();
	}

	private void storeFolderState(UserFolder userFolder) {
		if (getCache() != null) {
			getCache().set(userFolder);
		}
	}

	public FolderStateCache getCache() {
		return cache;
	}

	public void setCache(FolderStateCache cache) {
		this.cache = cache;
	}
}
