/*
 * Handles an EXAMINE access. It forwards the client request, and when preEncryptor reports new
 * messages it issues a SELECT on the same folder, because EXAMINE opens a folder read-only in
 * IMAP. If that SELECT succeeds and the folder is writable, the new UID range goes to the
 * encryptor. The client's original request is then repeated, so data.response and the session end
 * up as the client asked. Every early exit after the SELECT also replays the original request for
 * the same reason.
 */
package net.brilara.uptrust.proxy.imap.processor.folder.encryption.stateful;

import java.io.IOException;

import net.brilara.uptrust.proxy.imap.processor.ProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.folder.FolderState;
import net.brilara.uptrust.proxy.imap.processor.folder.IOnFolderAccessMethod;
import net.brilara.uptrust.proxy.imap.processor.folder.UserFolder;
import net.brilara.uptrust.proxy.imap.processor.folder.encryption.IFolderStatePersistence;
import net.brilara.uptrust.proxy.imap.processor.folder.encryption.IOnFolderAccessEncryption;
import net.brilara.uptrust.proxy.imap.request.ProxyRequest;
import net.brilara.uptrust.proxy.imap.response.ProxyResponse;

import org.apache.james.imap.api.ImapConstants;
import org.apache.james.imap.api.Tag;

public class StatefulOnFolderExamineEncryptionMethod extends AStatefulOnFolderAccessEncryptionMethod {

    public StatefulOnFolderExamineEncryptionMethod(IFolderStatePersistence persistence, IOnFolderAccessEncryption encryptor) {
        super(persistence, encryptor);
    }

    @Override
    public void handle(ProxyProcessor.ProxyData<ProxyRequest> data, IOnFolderAccessMethod.AccessConsumer queryFolder) throws IOException {
        // Do initial query
        queryFolder.accept(data);
        // A non-OK initial answer is passed on unchanged, and no state is read or recorded.
        if (!ProxyResponse.isOk(data.response, data.request.getTag())) {
            this.log.debug("Non-OK answer received when examining folder {} for message encryption.", data.request.getArguments());
            return;
        }

        // See, if we need to do anything and fetch state of folder
        FolderData folderData = new FolderData();
        folderData.session = data.session;
        folderData.currentUserFolder = this.getUserFolder(data);
        this.preEncryptor(folderData);

        if (!folderData.canProceed) {
            return;
        }

        // Do, necessary query to set folder in select mode
        ProxyProcessor.ProxyData<ProxyRequest> selectData = new ProxyProcessor.ProxyData<>(data);
        // A separate ProxyData keeps data.request as the client's command for the later replays.
        // The tag gets a "sel" prefix, e.g. A1 becomes selA1.
        selectData.request = new ProxyRequest(new Tag("sel" + data.request.getTag().asString()),
                ImapConstants.SELECT_COMMAND.getName(), data.request.getArguments());
        queryFolder.accept(selectData);
        if (!ProxyResponse.isOk(selectData.response, selectData.request.getTag())) {
            this.log.info("Unexpected non-OK answer received when selecting folder {} for message encryption.",
                    folderData.currentUserFolder.folder());
            // Cleanup request
            queryFolder.accept(data);
            return;
        }

        // Get folder data from select request
        FolderData selectFolderData = new FolderData();
        selectFolderData.session = folderData.session;
        // doEncryptor reads only uidNext from the old state. The read-only flag recorded from the
        // EXAMINE is cleared before that state is handed on.
        selectFolderData.oldFolderState = FolderState.ignoreReadOnly(folderData.oldFolderState);
        selectFolderData.canProceed = folderData.canProceed;
        selectFolderData.currentUserFolder = this.getUserFolder(selectData);
        UserFolder selectUserFolder = selectFolderData.currentUserFolder;
        this.log.debug("Select state in folder \"{}\" of user \"{}\": {}", selectUserFolder.folder(),
                selectUserFolder.user(), selectUserFolder.state());
        // The server may still open the folder read-only on SELECT. Nothing is encrypted then, and
        // the persisted state stays as before, so the next access tries again.
        if (selectUserFolder.state().readOnly()) {
            this.log.info("Cannot encrypt messages in folder {}, as it is read only.", selectUserFolder.folder());
            // Cleanup request
            queryFolder.accept(data);
            return;
        }

        // Encrypt messages
        this.doEncryptor(selectFolderData);

        // Re-query with examine
        queryFolder.accept(data);
        if (!ProxyResponse.isOk(data.response, data.request.getTag())) {
            this.log.info("Unexpected non-OK answer received when examining folder {} after message encryption.",
                    data.request.getArguments());
            return;
        }

        // folderData from the first EXAMINE, not the SELECT data, supplies the RECENT count that
        // postEncryptor adds to the re-query's count.
        this.postEncryptor(folderData, data);

    }
}
