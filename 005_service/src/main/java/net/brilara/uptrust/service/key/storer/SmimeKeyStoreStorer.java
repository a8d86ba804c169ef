package net.brilara.uptrust.service.key.storer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;

/**
 * Implementation of {@link IKeyStorer} for {@link SmimeEncryptionKey}s with a
 * {@link KeyStore} key store.
 */
public class SmimeKeyStoreStorer extends AKeyStorer<SmimeEncryptionKey, String> {
	/**
	 * Final because the KeyStore is changed in place, so a reference from getKeyStore() sees every
	 * later change.
	 */
	private final KeyStore keyStore;
	private final File file;
	
	/**
	 * Constructor to configure this key store storer.
	 * 
	 * @param keyStore Previously created key store in memory.
	 * @param file     Optional file where change in the {@link #keyStore} should be
	 *                 written to.
	 */
	public SmimeKeyStoreStorer(final KeyStore keyStore, File file) {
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
	public SmimeKeyStoreStorer(final KeyStore keyStore, String file) {
		this(keyStore, file == null ? null : new File(file));
	}
	
	@Override
	protected boolean storeKeyInternal(String forId, SmimeEncryptionKey key) throws Exception {
		if (!key.isValid()) {
			this.getLog().debug("Cannot persist not valid key for ID \"{}\": {}", forId, key);
			return false;
		}
		
		final X509Certificate cert = key.getKey();
		// Null when the alias has no entry. The comparison then fails and the certificate is
		// stored.
		final Certificate oldCert = this.keyStore.getCertificate(forId);
		if (cert.equals(oldCert)) {
			this.getLog().debug("Same certificate already present for ID: {}", forId);
			return false;
		}
		
		// Replaces a certificate already stored under this alias.
		this.keyStore.setCertificateEntry(forId, cert);
		// If the write fails, the entry stays in memory and the base class reports INFO_ERROR.
		// Unlike the PGP storer, no store-update message is sent.
		if (this.file != null) {
			this.write();
		}
		
		return true;
	}
	
	@Override
	protected boolean removeKeyInternal(String forId) throws Exception {
		// An absent alias counts as nothing removed, not as an error.
		if (!this.keyStore.containsAlias(forId)) {
			return false;
		}
		
		this.keyStore.deleteEntry(forId);
		if (this.file != null) {
			this.write();
		}
		
		return true;
	}
	
	private void write() throws Exception {
		// Rewrites the whole file from the current store, and no password is given.
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(this.file))) {
			this.keyStore.store(os, null);
		}
	}
	
	@Override
	public EKeySource getKeySource() {
		return EKeySource.KEYSTORE;
	}
	
	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.SMIME;
	}
	
	/**
	 * Getter of key store managed by this instance.
	 * 
	 * @return Key store managed by this instance.
	 */
	public KeyStore getKeyStore() {
		return this.keyStore;
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SmimeKeyStoreStorer [keyStore=");
		builder.append(this.keyStore);
		builder.append(", file=");
		builder.append(this.file);
		builder.append("]");
		return builder.toString();
	}
	
}
