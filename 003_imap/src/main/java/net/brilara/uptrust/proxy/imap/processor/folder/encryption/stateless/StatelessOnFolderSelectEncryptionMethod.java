/*
 * Runs the client's SELECT and, when the folder is writable and holds unseen messages newer than
 * the cached state, encrypts them in place. The SELECT is then re-sent so the client receives the
 * folder state as it is after encryption. No extra SELECT is needed because the client's own
 * command already opened the folder for changes.
 */
package net.brilara.uptrust.proxy.imap.processor.folder.encryption.stateless;

import java.io.IOException;
import java.util.List;

import net.brilara.uptrust.proxy.imap.processor.ProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.folder.IOnFolderAccessMethod;
import net.brilara.uptrust.proxy.imap.processor.folder.encryption.IOnFolderAccessEncryption;
import net.brilara.uptrust.proxy.imap.request.ProxyRequest;
import net.brilara.uptrust.proxy.imap.response.ProxyResponse;

import org.apache.james.imap.api.message.UidRange;

public class StatelessOnFolderSelectEncryptionMethod
	extends AStatelessOnFolderAccessEncryptionMethod {

	public StatelessOnFolderSelectEncryptionMethod(
		IOnFolderAccessEncryption encryptor) {
		super(encryptor);
	}

	@Override
	public void handle(ProxyProcessor.ProxyData<ProxyRequest> data,
		IOnFolderAccessMethod.AccessConsumer queryFolder) throws IOException {
		// Request folder state
		queryFolder.accept(data);

		if (!ProxyResponse.isOk(data.response, data.request.getTag())) {
			log.debug("Non-OK answer received when selecting folder {} for message encryption.",
				data.request.getArguments());
			return;
		}

		FolderData folderData = new FolderData();
		folderData.session = data.session;
		folderData.currentUserFolder = getUserFolder(data);
		preEncryptor(folderData);
		if (!folderData.canProceed) {
			return;
		}

		// Assure folder is writable
		if (folderData.currentUserFolder.state().readOnly()) {
			// Encryption changes messages, so a read-only selection ends the work here and the
			// client keeps the unchanged response.
			log.info("Cannot encrypt messages in folder {}, as it is read only.",
				folderData.currentUserFolder.folder());
			return;
		}

		// The search is limited to UIDs from the cached UIDNEXT only while UIDVALIDITY matches.
		// Otherwise all unseen messages are searched.
		List<UidRange> unseenMsgUids =
			searchUnseenMsgs(data, folderData, queryFolder);

		folderData.uidRanges = unseenMsgUids;

		// If no unread messages, nothing is to be done
		if (unseenMsgUids.isEmpty()) {
			log.debug("No unseen messages found in folder {}.",
				folderData.currentUserFolder.folder());
			return;
		}

		doEncryptor(folderData);

		// Reselect to get the folder state after encryption
		queryFolder.accept(data);

		// This should never happen, as the same operation just succeeded..
		if (!ProxyResponse.isOk(data.response, data.request.getTag())) {
			log.info("Unexpected non-OK answer received when selecting folder {} after message encryption.",
				data.request.getArguments());
			return;
		}

		// folderData still holds the state from before encryption, so its nonzero recent count is
		// added to the new one in the rewritten RECENT line.
		postEncryptor(folderData, data);
	}
}
