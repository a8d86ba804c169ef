/*
 * Provides the shared default mail session built from system properties; once it exists, later
 * property changes are ignored.
 */
package net.brilara.uptrust.service;

import jakarta.mail.Session;

import net.brilara.cryptography.mail.ISessionProvider;

public class SessionFactory implements ISessionProvider {
	public static final Session createSession() {
		return Session.getDefaultInstance(System.getProperties());
	}

	@Override
	public Session getSession() {
		return createSession();
	}
}
