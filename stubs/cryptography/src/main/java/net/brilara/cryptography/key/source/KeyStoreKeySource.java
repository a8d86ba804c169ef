// Stand-in for the mail-crypto library: a java.security.KeyStore file (PKCS12, JKS, BKS, ...); its password also
// protects the private key entries.
package net.brilara.cryptography.key.source;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;

import net.brilara.cryptography.util.SecurityUtil;

public class KeyStoreKeySource extends AResourceKeySource<KeyStore> {
	private final String type;
	private final char[] password;

	public KeyStoreKeySource(final File file, final String type, final char[] password) {
		super(file);
		this.type = type;
		this.password = password;
	}

	public KeyStoreKeySource(final URL url, final String type, final char[] password) {
		super(url);
		this.type = type;
		this.password = password;
	}

	/** The store password, also used for the private key entries; may be null. */
	public char[] getPassword() {
		return password;
	}

	private KeyStore newKeyStore() throws KeyStoreException {
		try {
			return KeyStore.getInstance(type, SecurityUtil.getProvider());
		} catch (final KeyStoreException e) {
			// e.g. JKS, which only the JDK provides
			return KeyStore.getInstance(type);
		}
	}

	@Override
	protected KeyStore read(final InputStream in) throws Exception {
		final byte[] data = in.readAllBytes();
		final KeyStore keyStore = newKeyStore();
		try {
			keyStore.load(new ByteArrayInputStream(data), password);
		} catch (final Exception e) {
			if (password != null) {
				throw e;
			}
			// without a password the JDK's store still reads the certificates
			final KeyStore jdkStore = KeyStore.getInstance(type);
			jdkStore.load(new ByteArrayInputStream(data), null);
			return jdkStore;
		}
		return keyStore;
	}

	@Override
	protected KeyStore empty() throws Exception {
		final KeyStore keyStore = newKeyStore();
		keyStore.load(null, password);
		return keyStore;
	}

	@Override
	protected void write(final KeyStore store, final OutputStream out) throws Exception {
		store.store(out, password != null ? password : new char[0]);
	}
}
