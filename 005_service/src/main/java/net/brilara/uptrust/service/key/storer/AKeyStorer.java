package net.brilara.uptrust.service.key.storer;

import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.info.InfoDataManager;
import net.brilara.cryptography.key.ICryptographyKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class of {@link IKeyStorer}s that provides the {@link Logger}
 * instance and the {@link InfoDataManager} to its sub classes. Furthermore
 * it provides the integer constants for the states that are sent by the
 * instance of {@link InfoDataManager}.
 * 
 * @param <T> The type of the key that should be stored.
 * @param <U> The identifier that references the coresponding key.
 */
public abstract class AKeyStorer<T extends ICryptographyKey<?>, U> implements IKeyStorer<T, U> {
	/**
	 * Status codes sent through the InfoDataManager. Subclasses keep their own codes outside 100
	 * to 104, as PgpKeyStoreStorer does with 200.
	 */
	public static final int INFO_STORED_KEY = 100;
	public static final int INFO_NO_KEY_STORED = 101;
	public static final int INFO_REMOVED_KEY = 102;
	public static final int INFO_NO_KEY_REMOVED = 103;
	public static final int INFO_ERROR = 104;
	/**
	 * Named after the runtime subclass, so log output shows the concrete storer rather than this
	 * class.
	 */
	private final Logger log = LoggerFactory.getLogger(getClass());
	private final InfoDataManager manager = new InfoDataManager();
	
	@Override
	public void storeKey(U forId, T key) {
		// No Exception ever leaves storeKey. Each call sends exactly one of INFO_STORED_KEY,
		// INFO_NO_KEY_STORED or INFO_ERROR, together with the key and the ID.
		try {
			if (this.storeKeyInternal(forId, key)) {
				this.getLog().debug("Stored key for ID \"{}\": {}", forId, key);
				this.getInfoDataManager().send(new InfoData(INFO_STORED_KEY, key, forId));
			} else {
				// False means the store did not change, for example for an invalid or already
				// present key. This is reported separately from an error.
				this.getInfoDataManager().send(new InfoData(INFO_NO_KEY_STORED, key, forId));
			}
		} catch (Exception e) {
			this.getLog().error("Could not store key for ID: " + forId, e);
			// Anything the subclass changed before throwing is not rolled back here.
			this.getInfoDataManager().send(new InfoData(INFO_ERROR, key, forId));
		}
	}
	
	@Override
	public void removeKey(U forId) {
		// Same contract as storeKey, but removal messages carry only the ID and no key.
		try {
			if (this.removeKeyInternal(forId)) {
				this.getLog().debug("Removed key for ID: {}", forId);
				this.getInfoDataManager().send(new InfoData(INFO_REMOVED_KEY, forId));
			} else {
				this.getInfoDataManager().send(new InfoData(INFO_NO_KEY_REMOVED, forId));
			}
		} catch (Exception e) {
			this.getLog().error("Could not remove key for ID: " + forId, e);
			this.getInfoDataManager().send(new InfoData(INFO_ERROR, forId));
		}
	}
	
	/**
	 * Internal method that could throw an exception that would be catched by
	 * {@link #storeKey(Object, ICryptographyKey)}.
	 * 
	 * @param forId Identifier for this key.
	 * @param key   Key that should be stored for specified identifier.
	 * @return true if the key was stored successfully.
	 * @throws Exception If an error has occurred.
	 */
	protected abstract boolean storeKeyInternal(U forId, T key) throws Exception;
	
	/**
	 * Internal method that could throw an exception that would be catched by
	 * {@link #removeKey(Object)}.
	 * 
	 * @param forId ID of the key that should be removed.
	 * @return true if the key was removed successful, false if nothing was
	 *         modified.
	 * @throws Exception If an error has occurred.
	 */
	protected abstract boolean removeKeyInternal(U forId) throws Exception;
	
	/**
	 * Getter of {@link InfoDataManager} of this key storer instance.
	 * 
	 * @return Instance of {@link InfoDataManager} of this key storer instance.
	 */
	public InfoDataManager getInfoDataManager() {
		return this.manager;
	}
	
	/**
	 * Getter of {@link Logger} of this key storer instance.
	 * 
	 * @return {@link Logger} of this key storer instance.
	 */
	protected Logger getLog() {
		return this.log;
	}
	
}
