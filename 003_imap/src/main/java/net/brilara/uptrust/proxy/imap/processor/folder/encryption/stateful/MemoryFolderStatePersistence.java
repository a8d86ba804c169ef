/*
 * Keeps folder states in a HashMap keyed by the (user, folder) pair, so records last only as long
 * as this instance; get returns empty for an unknown pair, and set overwrites any earlier state
 * for the same pair.
 */
package net.brilara.uptrust.proxy.imap.processor.folder.encryption.stateful;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.brilara.uptrust.proxy.imap.processor.folder.FolderState;
import net.brilara.uptrust.proxy.imap.processor.folder.encryption.IFolderStatePersistence;

import org.apache.commons.lang3.tuple.Pair;

public class MemoryFolderStatePersistence implements IFolderStatePersistence {

	private final Map<Pair<String, String>, FolderState> memory;
	
	public MemoryFolderStatePersistence() {
		memory = new HashMap<>();
	}

	@Override
	public Optional<FolderState> get(String user, String folder) {
		Pair<String, String> key = Pair.of(user, folder);
		return Optional.ofNullable(memory.get(key));
	}

	@Override
	public void set(String user, String folder, FolderState state) {
		Pair<String, String> key = Pair.of(user, folder);
		memory.put(key, state);
	}
	
}
