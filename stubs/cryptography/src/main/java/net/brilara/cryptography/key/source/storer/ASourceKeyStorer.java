// Stand-in for the mail-crypto library: a storer that changes a key source through a storer bridge and writes it back.
package net.brilara.cryptography.key.source.storer;

import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IStorerBridge;
import net.brilara.cryptography.key.storer.IKeyStorer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ASourceKeyStorer<T extends ICryptographyKey<?>, U> implements IKeyStorer<T, U> {
	private static final Logger LOG = LoggerFactory.getLogger(ASourceKeyStorer.class);
	private final IKeySource<?> source;
	private final Change<T, U> store;
	private final Change<T, U> remove;

	@FunctionalInterface
	private interface Change<T, U> {
		void apply(U id, T key) throws Exception;
	}

	protected <S> ASourceKeyStorer(final IKeySource<S> source,
			final IStorerBridge<S, T, U> bridge) {
		this.source = source;
		this.store = (id, key) -> bridge.store(source, id, key);
		this.remove = (id, key) -> bridge.remove(source, id);
	}

	/**
	 * Stores the key and writes the source back; a key without key material is not stored. A failure is logged.
	 */
	@Override
	public void storeKey(final U forId, final T key) {
		if (forId == null || key == null || key.getKey() == null) {
			LOG.warn("Not storing key for {}: {}", forId, key);
			return;
		}
		change("store", store, forId, key);
	}

	/** Removes the keys of the id and writes the source back. A failure is logged. */
	@Override
	public void removeKey(final U forId) {
		if (forId != null) {
			change("remove", remove, forId, null);
		}
	}

	private void change(final String what, final Change<T, U> change, final U forId, final T key) {
		synchronized (source) {
			try {
				change.apply(forId, key);
				source.save();
				LOG.debug("{}: {} done for {}", source, what, forId);
			} catch (final Exception e) {
				LOG.error("Could not {} key for {} in {}: {}", what, forId, source, e.toString(), e);
			}
		}
	}
}
