/*
 * Keeps folder states in memory, keyed by a user and folder pair, in a Caffeine cache.
 */
package net.brilara.uptrust.proxy.imap.processor.folder.encryption;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.brilara.uptrust.proxy.imap.processor.folder.FolderState;

import org.apache.commons.lang3.tuple.Pair;

public class FolderStateCache implements IFolderStatePersistence {

	/**
	 * An entry expires a day after its last access, and at most 100 entries are kept.
	 */
	private final Cache<Pair<String, String>, Optional<FolderState>> cache = Caffeine.newBuilder()
			.expireAfterAccess(1, TimeUnit.DAYS)
			.initialCapacity(20)
			.maximumSize(100)
			.build();

	@Override
	public Optional<FolderState> get(String user, String folder) {
		// A miss stores and returns Optional.empty(), so lookups of unknown folders also take
		// cache slots.
		return cache.get(Pair.of(user, folder), pair -> Optional.empty());
	}

	@Override
	public void set(String user, String folder, FolderState state) {
		// A null state is stored as empty.
		cache.put(Pair.of(user, folder), Optional.ofNullable(state));
	}

	public void clear() {
		cache.invalidateAll();
	}

}
