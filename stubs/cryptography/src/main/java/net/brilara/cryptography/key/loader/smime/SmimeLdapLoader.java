// Stand-in for the mail-crypto library: loads S/MIME certificates (userSMIMECertificate, userCertificate) from LDAP.
package net.brilara.cryptography.key.loader.smime;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.SearchResult;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.key.loader.ALdapLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.SmimeUtil;

public class SmimeLdapLoader extends ALdapLoader<SmimeEncryptionKey> {
	private static final String[] ATTRIBUTES = { "userSMIMECertificate", "userCertificate", "userCertificate;binary" };

	public SmimeLdapLoader(final LdapConnector connector) {
		super(SmimeEncryptionKey.class, connector);
	}

	@Override
	protected SmimeEncryptionKey find(final LdapConnector connector, final String filter, final String email)
			throws Exception {
		final CertificateFactory factory = CertificateFactory.getInstance("X.509");
		final List<X509Certificate> all = new ArrayList<>();
		final String searchFilter = filter != null ? filter : "(mail=" + escape(email) + ")";
		for (final SearchResult result : connector.search(null, searchFilter, ATTRIBUTES)) {
			for (final byte[] value : values(result, ATTRIBUTES)) {
				// a single certificate or a PKCS#7 bundle (userSMIMECertificate)
				for (final Certificate cert : factory.generateCertificates(new ByteArrayInputStream(value))) {
					if (cert instanceof final X509Certificate x509 && !all.contains(x509)) {
						all.add(x509);
					}
				}
			}
		}
		final List<X509Certificate> matching = all.stream().filter(c -> SmimeUtil.hasEmail(c, email)).toList();
		return SmimeEncryptionKey.bestOf(matching.isEmpty() ? all : matching);
	}
}
