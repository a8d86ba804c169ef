/*
 * Callback for access to a user's folder, given the folder, the UID ranges involved and the IMAP
 * session.
 */
package net.brilara.uptrust.proxy.imap.processor.folder.encryption;

import java.util.Collections;

import net.brilara.uptrust.proxy.imap.processor.folder.UserFolder;

import org.apache.james.imap.api.message.UidRange;
import org.apache.james.imap.api.process.ImapSession;

@FunctionalInterface
public interface IOnFolderAccessEncryption {

	public default void handle(UserFolder folder, UidRange uids, ImapSession session) {
		// A single range is wrapped in a one-element set and passed to the iterable variant.
		handle(folder, Collections.singleton(uids), session);
	}

	public void handle(UserFolder folder, Iterable<UidRange> uids, ImapSession session);

}
