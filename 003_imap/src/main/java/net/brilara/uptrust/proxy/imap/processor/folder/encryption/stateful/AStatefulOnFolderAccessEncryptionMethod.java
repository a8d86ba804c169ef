/*
 * Remembers each user's folder state between folder accesses and, when a folder has gained
 * messages since the last recorded state, passes the UID range of those new messages to the
 * encryptor. Subclasses call three steps in order. preEncryptor compares the freshly parsed state
 * with the persisted one and sets canProceed. doEncryptor runs only after canProceed became true,
 * since it reads the oldFolderState that preEncryptor filled in. postEncryptor parses the
 * re-queried response, persists it and rewrites its RECENT count. A FolderData instance carries
 * the state between these steps.
 */
package net.brilara.uptrust.proxy.imap.processor.folder.encryption.stateful;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brilara.uptrust.proxy.imap.processor.AuthenticateProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.ProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.folder.FolderState;
import net.brilara.uptrust.proxy.imap.processor.folder.IOnFolderAccessMethod;
import net.brilara.uptrust.proxy.imap.processor.folder.UserFolder;
import net.brilara.uptrust.proxy.imap.processor.folder.encryption.IFolderStatePersistence;
import net.brilara.uptrust.proxy.imap.processor.folder.encryption.IOnFolderAccessEncryption;
import net.brilara.uptrust.proxy.imap.request.ProxyRequest;
import net.brilara.uptrust.proxy.imap.response.ProxyResponse;

import org.apache.james.imap.api.message.UidRange;
import org.apache.james.imap.api.process.ImapSession;
import org.apache.james.mailbox.MessageUid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AStatefulOnFolderAccessEncryptionMethod implements IOnFolderAccessMethod {

	/**
	 * Matches a whole untagged line such as "* 2 RECENT", in any letter case; group 1 holds the
	 * count that adjustResponse replaces.
	 */
	private static final Pattern RECENT_PATTERN = Pattern.compile("\\* (\\d+) recent.*+", Pattern.CASE_INSENSITIVE);

	private final IFolderStatePersistence persistence;
	private final IOnFolderAccessEncryption encryptor;

	protected final Logger log;

	/**
	 * Mutable holder passed through the three steps. canProceed starts false, so only a
	 * preEncryptor run that reaches its end allows encryption. oldFolderState stays null when no
	 * record existed.
	 */
	protected static class FolderData {
		public FolderState oldFolderState;
		public UserFolder currentUserFolder;
		public boolean canProceed;
		public ImapSession session;
	}

	/**
	 * Both fields are assigned before the null checks, but either null argument still makes
	 * construction fail with IllegalArgumentException.
	 */
	public AStatefulOnFolderAccessEncryptionMethod(IFolderStatePersistence persistence, IOnFolderAccessEncryption encryptor) {
		this.persistence = persistence;
		this.encryptor = encryptor;
		this.log = LoggerFactory.getLogger(this.getClass());

		if (persistence == null) {
			throw new IllegalArgumentException("Persistence must not be null.");
		}
		if (encryptor == null) {
			throw new IllegalArgumentException("Encryptor must not be null.");
		}
	}

	/**
	 * The current state is stored only when there is no earlier record or when UIDVALIDITY
	 * changed; an unchanged UIDNEXT returns without storing. Example: old uidNext 10 and current
	 * 13 with the same validity sets canProceed, and storing is left to postEncryptor.
	 */
	protected void preEncryptor(FolderData data) {
		UserFolder userFolder = data.currentUserFolder;
		log.debug("Current state in folder \"{}\" of user \"{}\": {}", userFolder.folder(), userFolder.user(), userFolder.state());
		if (!validate(userFolder)) {
			return;
		}

		Optional<FolderState> oOldState = this.loadFolderState(userFolder.user(), userFolder.folder());
		if (!oOldState.isPresent()) {
			log.debug("No previous state recorded for folder \"{}\" of user \"{}\".", userFolder.folder(), userFolder.user());
			this.storeFolderState(userFolder);
			return;
		}
		FolderState oldState = oOldState.get();
		data.oldFolderState = oldState;
		log.debug("Previous state in folder \"{}\" of user \"{}\": {}", userFolder.folder(), userFolder.user(), oldState);
		// A different UIDVALIDITY means the old UIDs no longer name the same messages, so the old
		// UIDNEXT cannot bound a range; the record is reset instead.
		if (!this.isUidsStillValid(oldState, userFolder.state())) {
			log.debug("UUIDs for folder \"{}\" of user \"{}\" no longer valid.", userFolder.folder(), userFolder.user());
			this.storeFolderState(userFolder);
			return;
		}
		if (!this.isFolderChanged(oldState, userFolder.state())) {
			log.debug("No new messages in folder \"{}\" for user \"{}\".", userFolder.folder(), userFolder.user());
			return;
		}
		data.canProceed = true;
	}

	/**
	 * The range runs from the old UIDNEXT to MessageUid.MAX_VALUE and so covers every message
	 * added since the record, e.g. old uidNext 10 gives 10:MAX.
	 */
	protected void doEncryptor(FolderData data) {
		this.encryptor.handle(data.currentUserFolder, new UidRange(data.oldFolderState.uidNext(), MessageUid.MAX_VALUE),
				data.session);
	}

	/**
	 * proxyData must hold the response of the re-query made after doEncryptor. Storing its state
	 * makes the next access compare against the post-encryption UIDNEXT.
	 */
	protected void postEncryptor(FolderData folderData, ProxyProcessor.ProxyData<ProxyRequest> proxyData) {
		UserFolder newUserFolder = this.getUserFolder(proxyData);
		log.debug("New state in folder \"{}\" of user \"{}\": {}", newUserFolder.folder(), newUserFolder.user(), newUserFolder.state());
		if (!validate(newUserFolder)) {
			return;
		}
		this.storeFolderState(newUserFolder);

		// Adjust recent value in response
		if (folderData.currentUserFolder.state().recent() != 0) {
			// Example: the first response reported 2 recent and the re-query reports 1, so the
			// re-query response is rewritten to show 3. This is skipped when the first count was
			// 0.
			int expectedRecent = folderData.currentUserFolder.state().recent() + newUserFolder.state().recent();
			this.adjustResponse(proxyData, expectedRecent);
		}
	}

	/**
	 * The user comes from a session attribute, the folder from the request arguments in quoted
	 * form, and the state is parsed from the response.
	 */
	protected UserFolder getUserFolder(ProxyProcessor.ProxyData<ProxyRequest> data) {
		String user = (String) data.session.getAttribute(AuthenticateProxyProcessor.AUTHENTICATED_USER_KEY);
		String folder = sanitizeFolder(data.request.getArguments());
		FolderState currentState = FolderState.parseFrom((ProxyResponse) data.response);
		return new UserFolder(user, folder, currentState);
	}

	private Optional<FolderState> loadFolderState(String user, String folder) {
		return persistence.get(user, folder);
	}

	private void storeFolderState(UserFolder userFolder) {
		this.persistence.set(userFolder);
	}

	/**
	 * Only the first line matching RECENT_PATTERN is changed. The text around group 1 is kept, so
	 * "* 2 RECENT" with 3 becomes "* 3 RECENT". The new line is written into the array returned by
	 * getLines.
	 */
	private void adjustResponse(ProxyProcessor.ProxyData<ProxyRequest> data, int expectedRecent) {
		if (!(data.response instanceof ProxyResponse)) {
			log.debug("Response is not a proxy response. Cannot adjust response. Response: {}", data.response);
			return;
		}
		String[] lines = ((ProxyResponse) data.response).getLines();
		for (int i = 0; i < lines.length; ++i) {
			String line = lines[i];
			Matcher matcher = RECENT_PATTERN.matcher(line);
			if (matcher.matches()) {
				lines[i] = line.substring(0, matcher.start(1)) + expectedRecent + line.substring(matcher.end(1));
				return;
			}
		}
	}

	/**
	 * A uidNext of -1 or a null uidValidity counts as an unusable state. Any failure here skips
	 * persisting entirely.
	 */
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
		if (userFolder.state().uidNext().asLong() == -1 || userFolder.state().uidValidity() == null) {
			log.debug("Invalid folder state: {}", userFolder.state());
			return false;
		}
		return true;
	}

	private boolean isUidsStillValid(FolderState oldState, FolderState newState) {
		return oldState.uidValidity().equals(newState.uidValidity());
	}

	private boolean isFolderChanged(FolderState oldState, FolderState newState) {
		return !oldState.uidNext().equals(newState.uidNext());
	}

	/**
	 * Wraps the name in quotes unless it already starts with one, so INBOX and "INBOX" give the
	 * same persistence key; " INBOX " becomes "INBOX" in quotes.
	 */
	private String sanitizeFolder(String folder) {
		String stripped = folder.strip();
		if (stripped.startsWith("\"")) {
			return stripped;
		}
		return "\"" + stripped + "\"";
	}
}
