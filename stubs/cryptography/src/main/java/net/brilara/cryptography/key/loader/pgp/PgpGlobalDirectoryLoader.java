// Stand-in for the mail-crypto library: loads OpenPGP encryption keys from a directory in the style of the PGP
// Global Directory (pgpKey entries found by pgpUserID below the pgpBaseKeySpaceDN the server announces).
package net.brilara.cryptography.key.loader.pgp;

import javax.naming.directory.Attribute;

import net.brilara.cryptography.connector.LdapConnector;

public class PgpGlobalDirectoryLoader extends PgpLdapLoader {

	public PgpGlobalDirectoryLoader(final LdapConnector connector) {
		super(connector);
	}

	/** The connector's DN, else the pgpBaseKeySpaceDN of cn=PGPServerInfo. */
	@Override
	protected String base(final LdapConnector connector) throws Exception {
		if (connector.getDn() != null && !connector.getDn().isBlank()) {
			return connector.getDn();
		}
		final Attribute base = connector.read("cn=PGPServerInfo", "pgpBaseKeySpaceDN").get("pgpBaseKeySpaceDN");
		return base == null ? null : String.valueOf(base.get());
	}

	@Override
	protected String filter(final String filter, final String email) {
		return filter != null ? filter : "(pgpUserID=*" + escape(email) + "*)";
	}
}
