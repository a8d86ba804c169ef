// Stand-in for the mail-crypto library: loads S/MIME certificates from a GnuPG key box (pubring.kbx) by address.
package net.brilara.cryptography.key.loader.smime;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.CertificateBlob;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBlob;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;

public class SmimeKeyBoxLoader extends AKeyLoader<SmimeEncryptionKey, String> {
	private final KeyBox keyBox;

	public SmimeKeyBoxLoader(final KeyBox keyBox) {
		super(SmimeEncryptionKey.class);
		this.keyBox = keyBox;
	}

	@Override
	protected SmimeEncryptionKey load(final String forId) throws Exception {
		final CertificateFactory factory = CertificateFactory.getInstance("X.509");
		final List<X509Certificate> certs = new ArrayList<>();
		for (final KeyBlob blob : keyBox.getKeyBlobs()) {
			if (blob instanceof final CertificateBlob certBlob) {
				final X509Certificate cert = (X509Certificate) factory
						.generateCertificate(new ByteArrayInputStream(certBlob.getEncodedCertificate()));
				if (SmimeUtil.hasEmail(cert, MessageUtil.toEmail(forId))) {
					certs.add(cert);
				}
			}
		}
		return SmimeEncryptionKey.bestOf(certs);
	}
}
