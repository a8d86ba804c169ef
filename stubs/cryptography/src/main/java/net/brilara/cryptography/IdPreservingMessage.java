// Stand-in for the mail-crypto library: a working copy of a message whose saveChanges() keeps its Message-ID.
package net.brilara.cryptography;

import java.io.InputStream;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

public class IdPreservingMessage extends MimeMessage {
	public IdPreservingMessage(final MimeMessage source) throws MessagingException {
		super(source);
	}

	public IdPreservingMessage(final Session session, final InputStream in) throws MessagingException {
		super(session, in);
	}

	@Override
	protected void updateMessageID() throws MessagingException {
		if (getHeader("Message-ID", null) == null) {
			super.updateMessageID();
		}
	}
}
