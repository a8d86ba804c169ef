// Stand-in for the mail-crypto library: a loader that finds keys in a key source through a loader bridge.
package net.brilara.cryptography.key.source.loader;

import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.ILoaderBridge;

public abstract class ASourceKeyLoader<T extends ICryptographyKey<?>, U> extends AKeyLoader<T, U> {
	private final Object lock;
	private final Lookup<T, U> lookup;

	@FunctionalInterface
	private interface Lookup<T, U> {
		T find(U id) throws Exception;
	}

	protected <S> ASourceKeyLoader(final Class<T> keyType, final IKeySource<S> source,
			final ILoaderBridge<S, T, U> bridge) {
		super(keyType);
		this.lock = source;
		this.lookup = id -> bridge.load(source, id);
	}

	@Override
	protected T load(final U forId) throws Exception {
		synchronized (lock) {
			return lookup.find(forId);
		}
	}
}
