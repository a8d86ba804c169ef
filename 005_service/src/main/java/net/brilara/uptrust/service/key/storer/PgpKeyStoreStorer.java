package net.brilara.uptrust.service.key.storer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

/**
 * Implementation of {@link IKeyStorer} for {@link PgpEncryptionKey}s with a
 * {@link PGPPublicKeyRingCollection} key store.
 */
public class PgpKeyStoreStorer extends AKeyStorer<PgpEncryptionKey, String> {
	/**
	 * Sent with the new collection on every change to the in-memory store. Listeners receive it
	 * before the base class sends INFO_STORED_KEY or INFO_REMOVED_KEY.
	 */
	public static final int INFO_UPDATED_KEY_STORE = 200;
	/**
	 * Not final, because every add or remove replaces the collection instead of changing it.
	 */
	private PGPPublicKeyRingCollection keyStore;
	private final File file;
	
	/**
	 * Constructor to configure this key store storer.
	 * 
	 * @param keyStore Previously created key store in memory.
	 * @param file     Optional file where change in the {@link #keyStore} should be
	 *                 written to.
	 */
	public PgpKeyStoreStorer(final PGPPublicKeyRingCollection keyStore, File file) {
		this.keyStore = keyStore;
		this.file = file;
	}
	
	/**
	 * Constructor to configure this key store storer.
	 * 
	 * @param keyStore Previously created key store in memory.
	 * @param file     Optional file path where change in the {@link #keyStore}
	 *                 should be written to.
	 */
	public PgpKeyStoreStorer(final PGPPublicKeyRingCollection keyStore, String file) {
		this(keyStore, file == null ? null : new File(file));
	}
	
	@Override
	protected boolean storeKeyInternal(String forId, PgpEncryptionKey key) throws Exception {
		if (!key.isValid()) {
			this.getLog().debug("Cannot persist not valid key for ID \"{}\": {}", forId, key);
			return false;
		}
		
		final PGPPublicKeyRing keyRing = key.getKeyRing();
		// Duplicates are detected by master key ID only. A ring already present under a different
		// ID is therefore not added again, and the call returns false.
		if (this.getKeyStore().contains(keyRing.getPublicKey().getKeyID())) {
			this.getLog().debug("Same key already present for ID: {}", forId);
			return false;
		}
		
		// The add returns a new collection. Without the reassignment the change would be lost.
		this.keyStore = PGPPublicKeyRingCollection.addPublicKeyRing(this.getKeyStore(), keyRing);
		this.getInfoDataManager().send(new InfoData(INFO_UPDATED_KEY_STORE, this.keyStore));
		// If writing fails, the in-memory change and the update message stay in place, and the
		// base class then reports INFO_ERROR.
		if (this.file != null) {
			this.write();
		}
		
		return true;
	}
	
	@Override
	protected boolean removeKeyInternal(String forId) throws Exception {
		// A null result means no ring was found for this ID, which is reported as nothing removed
		// rather than as an error.
		final PGPPublicKeyRing key = PgpUtil.getKeysForEmail(this.getKeyStore(), forId);
		if (key == null) {
			return false;
		}
		
		this.keyStore = PGPPublicKeyRingCollection.removePublicKeyRing(this.getKeyStore(), key);
		this.getInfoDataManager().send(new InfoData(INFO_UPDATED_KEY_STORE, this.keyStore));
		if (this.file != null) {
			this.write();
		}
		
		return true;
	}
	
	private void write() throws IOException {
		// Replaces the file's previous content with an encoding of the whole current collection.
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(this.file))) {
			this.keyStore.encode(os);
		}
	}
	
	@Override
	public EKeySource getKeySource() {
		return EKeySource.KEYSTORE;
	}
	
	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.PGP;
	}
	
	/**
	 * Getter of key store managed by this instance.
	 * 
	 * @return Key store managed by this instance.
	 */
	public PGPPublicKeyRingCollection getKeyStore() {
		return this.keyStore;
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("PgpKeyStoreStorer [keyStore=");
		builder.append(this.keyStore);
		builder.append(", file=");
		builder.append(this.file);
		builder.append("]");
		return builder.toString();
	}
	
}
