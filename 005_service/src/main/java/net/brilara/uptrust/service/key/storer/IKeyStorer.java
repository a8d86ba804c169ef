package net.brilara.uptrust.service.key.storer;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;

/**
 * Interface of a key storer service.
 * 
 * @param <T> The type of the key that should be stored.
 * @param <U> The identifier that references the coresponding key.
 */
public interface IKeyStorer<T extends ICryptographyKey<?>, U> {
	
	/**
	 * Stores a given key for the specified ID.
	 * 
	 * @param id  Identfier for this key.
	 * @param key Key that should be stored for specified identifier.
	 */
	public void storeKey(U id, T key);
	
	/**
	 * Removes the key for the specified ID from the key store.
	 * 
	 * @param id ID of the key that should be removed.
	 */
	public void removeKey(U id);
	
	/**
	 * Getter of key source that gets supported by this storer service.
	 * 
	 * @return Supported key sources.
	 */
	public EKeySource getKeySource();
	
	/**
	 * Getter of cryptography that gets supported by this storer service.
	 * 
	 * @return Supported cryptography.
	 */
	public ECryptographyType getCryptography();
	
}
