/*
 * Stores and fetches folder states keyed by user and folder name, with default overloads that take
 * and return UserFolder records.
 */
package net.brilara.uptrust.proxy.imap.processor.folder.encryption;

import java.util.Optional;

import net.brilara.uptrust.proxy.imap.processor.folder.FolderState;
import net.brilara.uptrust.proxy.imap.processor.folder.UserFolder;

public interface IFolderStatePersistence {

	public Optional<FolderState> get(String user, String folder);

	public void set(String user, String folder, FolderState state);

	// Convenience overloads for UserFolders
	public default Optional<UserFolder> get(UserFolder userFolder) {
		// The state inside the passed UserFolder is ignored; a found state is wrapped in a new
		// record with the same user and folder.
		return IFolderStatePersistence.this.get(userFolder.user(), userFolder.folder())
				.map(state -> new UserFolder(userFolder.user(), userFolder.folder(), state));
	}

	public default void set(UserFolder userFolder) {
		IFolderStatePersistence.this.set(userFolder.user(), userFolder.folder(), userFolder.state());
	}

}
