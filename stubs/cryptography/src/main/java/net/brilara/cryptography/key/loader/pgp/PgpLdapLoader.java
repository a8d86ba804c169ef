// Stand-in for the mail-crypto library: loads OpenPGP encryption keys from the pgpKey attribute of LDAP entries.
package net.brilara.cryptography.key.loader.pgp;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.directory.SearchResult;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.key.loader.ALdapLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

public class PgpLdapLoader extends ALdapLoader<PgpEncryptionKey> {
	protected static final String PGP_KEY_ATTRIBUTE = "pgpKey";

	public PgpLdapLoader(final LdapConnector connector) {
		super(PgpEncryptionKey.class, connector);
	}

	@Override
	protected PgpEncryptionKey find(final LdapConnector connector, final String filter, final String email)
			throws Exception {
		final List<PGPPublicKeyRing> all = new ArrayList<>();
		for (final SearchResult result : connector.search(base(connector), filter(filter, email), PGP_KEY_ATTRIBUTE)) {
			for (final byte[] value : values(result, PGP_KEY_ATTRIBUTE)) {
				for (final Iterator<PGPPublicKeyRing> it = PgpUtil.loadPublicKeys(new ByteArrayInputStream(value))
						.getKeyRings(); it.hasNext();) {
					all.add(it.next());
				}
			}
		}
		// the entry was found by its address, so its keys count even if no user id names the address
		final List<PGPPublicKeyRing> matching = all.stream().filter(r -> PgpUtil.hasEmail(r.getPublicKey(), email))
				.toList();
		return PgpEncryptionKey.bestOf(matching.isEmpty() ? all : matching);
	}

	/** The search base; null means the connector's DN. */
	protected String base(final LdapConnector connector) throws Exception {
		return null;
	}

	/** The search filter: the given one, else one on the mail attribute. */
	protected String filter(final String filter, final String email) {
		return filter != null ? filter : "(mail=" + escape(email) + ")";
	}
}
