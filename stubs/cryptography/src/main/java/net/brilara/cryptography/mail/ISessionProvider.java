// Stand-in for the mail-crypto library: gives the mail session the mail classes use.
package net.brilara.cryptography.mail;

import jakarta.mail.Session;

public interface ISessionProvider {
	Session getSession();
}
