// Stand-in for the mail-crypto library: a PKCS#7 certificate bundle (P7B, DER or PEM) held as an in-memory key
// store with one certificate entry per certificate.
package net.brilara.cryptography.key.source;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.util.SmimeUtil;

public class P7bKeyStoreKeySource extends AResourceKeySource<KeyStore> {

	public P7bKeyStoreKeySource(final File file) {
		super(file);
	}

	public P7bKeyStoreKeySource(final URL url) {
		super(url);
	}

	@Override
	protected KeyStore read(final InputStream in) throws Exception {
		final KeyStore keyStore = empty();
		for (final Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
			keyStore.setCertificateEntry(alias(keyStore, (X509Certificate) cert), cert);
		}
		return keyStore;
	}

	/**
	 * The certificate's first e-mail address (else its subject), made unique within the store.
	 */
	public static String alias(final KeyStore keyStore, final X509Certificate cert) throws Exception {
		return uniqueAlias(keyStore, SmimeUtil.getEmails(cert).stream().findFirst()
				.orElseGet(() -> SmimeUtil.getSubject(cert).toString()));
	}

	/** The base name, or the base name with a number, whichever the store does not hold yet. */
	public static String uniqueAlias(final KeyStore keyStore, final String base) throws Exception {
		String alias = base;
		for (int i = 1; keyStore.containsAlias(alias); i++) {
			alias = base + " (" + i + ")";
		}
		return alias;
	}

	@Override
	protected KeyStore empty() throws Exception {
		final KeyStore keyStore = KeyStore.getInstance("BKS", SecurityUtil.getProvider());
		keyStore.load(null, null);
		return keyStore;
	}

	@Override
	protected void write(final KeyStore store, final OutputStream out) throws Exception {
		final List<Certificate> certs = new ArrayList<>();
		for (final String alias : Collections.list(store.aliases())) {
			if (store.isCertificateEntry(alias)) {
				certs.add(store.getCertificate(alias));
			}
		}
		out.write(CertificateFactory.getInstance("X.509").generateCertPath(certs).getEncoded("PKCS7"));
	}
}
