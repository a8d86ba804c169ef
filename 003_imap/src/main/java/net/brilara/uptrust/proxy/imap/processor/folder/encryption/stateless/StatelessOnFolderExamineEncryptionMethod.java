/*
 * Runs the client's EXAMINE and, when the folder has unseen messages that arrived since the cached
 * state, encrypts them before the client sees the result. The command is forwarded, its state
 * parsed, and the new unseen UIDs found by a UID SEARCH. The folder is then briefly selected so
 * that it can be changed, and the original EXAMINE is replayed so the session and response end as
 * a plain examine would leave them. Every path after a temporary SELECT re-sends the original
 * request.
 */
package net.brilara.uptrust.proxy.imap.processor.folder.encryption.stateless;

import java.io.IOException;
import java.util.List;

import net.brilara.uptrust.proxy.imap.processor.ProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.folder.IOnFolderAccessMethod;
import net.brilara.uptrust.proxy.imap.processor.folder.UserFolder;
import net.brilara.uptrust.proxy.imap.processor.folder.encryption.IOnFolderAccessEncryption;
import net.brilara.uptrust.proxy.imap.request.ProxyRequest;
import net.brilara.uptrust.proxy.imap.response.ProxyResponse;

import org.apache.james.imap.api.ImapConstants;
import org.apache.james.imap.api.Tag;
import org.apache.james.imap.api.message.UidRange;

public class StatelessOnFolderExamineEncryptionMethod
	extends AStatelessOnFolderAccessEncryptionMethod {

	public StatelessOnFolderExamineEncryptionMethod(
		IOnFolderAccessEncryption encryptor) {
		super(encryptor);
	}

	@Override
	public void handle(ProxyProcessor.ProxyData<ProxyRequest> data,
		IOnFolderAccessMethod.AccessConsumer queryFolder) throws IOException {
		// The response to this first EXAMINE both decides whether any work is done and supplies
		// the state that getUserFolder parses.
		queryFolder.accept(data);

		if (!ProxyResponse.isOk(data.response, data.request.getTag())) {
			log.debug("Non-OK answer received when examining folder {} for message encryption.",
				data.request.getArguments());
			return;
		}

		FolderData folderData = new FolderData();
		folderData.session = data.session;
		folderData.currentUserFolder = getUserFolder(data);
		// preEncryptor sets canProceed only when user, folder and state are present and the unseen
		// count is above zero. It also loads the cached state that limits the search.
		preEncryptor(folderData);
		if (!folderData.canProceed) {
			return;
		}

		List<UidRange> unseenMsgUids =
			searchUnseenMsgs(data, folderData, queryFolder);

		folderData.uidRanges = unseenMsgUids;

		// If no unread messages, nothing is to be done
		if (unseenMsgUids.isEmpty()) {
			log.debug("No unseen messages found in folder {}.",
				folderData.currentUserFolder.folder());
			return;
		}

		// Reselect folder to enable changing flags
		ProxyProcessor.ProxyData<ProxyRequest> selectData = new ProxyProcessor.ProxyData<>(data);
		// EXAMINE opens the folder read-only, so a SELECT with the same arguments and its own tag
		// is sent before anything can change. A client tag "a1" becomes "sela1".
		selectData.request = new ProxyRequest(
			new Tag("sel" + data.request.getTag().asString()),
			ImapConstants.SELECT_COMMAND.getName(), data.request.getArguments());
		queryFolder.accept(selectData);

		// This should not happen, as examining the folder just succeeded
		if (!ProxyResponse.isOk(selectData.response, selectData.request.getTag())) {
			log.info("Unexpected non-OK answer received when selecting folder {} for message encryption.",
				folderData.currentUserFolder.folder());
			// A failed SELECT leaves no folder selected, so the original EXAMINE is replayed to
			// restore the state the client asked for and to put its response into data.
			queryFolder.accept(data);
			return;
		}

		// A separate FolderData carries the SELECT state to the encryptor. folderData keeps the
		// EXAMINE state, whose recent count postEncryptor later adds.
		FolderData selectFolderData = new FolderData();
		selectFolderData.session = folderData.session;
		selectFolderData.canProceed = folderData.canProceed;
		selectFolderData.uidRanges = folderData.uidRanges;
		selectFolderData.currentUserFolder = getUserFolder(selectData);

		UserFolder selectUserFolder = selectFolderData.currentUserFolder;

		log.debug("Select state in folder \"{}\" of user \"{}\": {}",
			selectUserFolder.folder(), selectUserFolder.user(), selectUserFolder.state());

		if (selectUserFolder.state().readOnly()) {
			log.info("Cannot encrypt messages in folder {}, as it is read only.",
				selectUserFolder.folder());
			// The folder is examined again so the session does not stay selected.
			queryFolder.accept(data);
			return;
		}

		doEncryptor(selectFolderData);

		// Re-Examine folder to reach the state where the server would be with examine
		queryFolder.accept(data);

		// This should never happen, as the same operation just succeeded..
		if (!ProxyResponse.isOk(data.response, data.request.getTag())) {
			log.info("Unexpected non-OK answer received when examining folder {} after message encryption.",
				data.request.getArguments());
			return;
		}

		// postEncryptor caches the re-examined state and rewrites the RECENT line in the response
		// returned to the client.
		postEncryptor(folderData, data);
	}
}
