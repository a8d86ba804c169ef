/*
 * Handles a SELECT access. It forwards the select, lets preEncryptor decide whether new messages
 * exist, and refuses to continue when the folder opened read-only. Otherwise it passes the new UID
 * range to the encryptor and repeats the SELECT, so the client gets a response reflecting the
 * updated folder. postEncryptor then persists that state and adjusts RECENT.
 */
package net.brilara.uptrust.proxy.imap.processor.folder.encryption.stateful;

import java.io.IOException;

import net.brilara.uptrust.proxy.imap.processor.ProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.folder.FolderState;
import net.brilara.uptrust.proxy.imap.processor.folder.IOnFolderAccessMethod;
import net.brilara.uptrust.proxy.imap.processor.folder.encryption.IFolderStatePersistence;
import net.brilara.uptrust.proxy.imap.processor.folder.encryption.IOnFolderAccessEncryption;
import net.brilara.uptrust.proxy.imap.request.ProxyRequest;
import net.brilara.uptrust.proxy.imap.response.ProxyResponse;

public class StatefulOnFolderSelectEncryptionMethod extends AStatefulOnFolderAccessEncryptionMethod {

    public StatefulOnFolderSelectEncryptionMethod(IFolderStatePersistence persistence, IOnFolderAccessEncryption encryptor) {
        super(persistence, encryptor);
    }

    @Override
    public void handle(ProxyProcessor.ProxyData<ProxyRequest> data, IOnFolderAccessMethod.AccessConsumer queryFolder) throws IOException {
        // Do initial query
        queryFolder.accept(data);
        if (!ProxyResponse.isOk(data.response, data.request.getTag())) {
            this.log.debug("Non-OK answer received when selecting folder {} for message encryption.", data.request.getArguments());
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

        // Fix old state to account for selection
        if (folderData.currentUserFolder.state().readOnly()) {
            this.log.info("Cannot encrypt messages in folder {}, as it is read only.", folderData.currentUserFolder.folder());
            return;
        }
        // The stored state may carry a read-only flag, for example from an earlier EXAMINE, and it
        // is cleared before the encryptor step.
        if (folderData.oldFolderState.readOnly()) {
            folderData.oldFolderState = FolderState.ignoreReadOnly(folderData.oldFolderState);
        }

        //Encrypt messages
        this.doEncryptor(folderData);

        // The second SELECT replaces data.response, and postEncryptor parses the new state from
        // it.
        queryFolder.accept(data);
        if (!ProxyResponse.isOk(data.response, data.request.getTag())) {
            this.log.info("Unexpected non-OK answer received when selecting folder {} after message encryption.",
                    data.request.getArguments());
            return;
        }

        this.postEncryptor(folderData, data);
    }

}
