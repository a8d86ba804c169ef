/*
 * Adds to key loading the ability to evict one cached key or every cached key.
 */
package net.brilara.uptrust.service.key.cache;

import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.IKeyLoader;

public interface IKeyCache<T extends ICryptographyKey<?>, U> extends IKeyLoader<T, U> {
	public void invalidate(U forId);

	public void invalidateAll();
}
