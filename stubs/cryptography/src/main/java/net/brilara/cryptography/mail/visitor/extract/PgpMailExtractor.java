// Stand-in for the mail-crypto library: finds the sender's OpenPGP key in a message (attached application/pgp-keys parts, else the Autocrypt header).
package net.brilara.cryptography.mail.visitor.extract;

import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.mail.AMailProcessor;
import net.brilara.cryptography.mail.visitor.specific.MimeSupport;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.jcajce.JcaPGPPublicKeyRingCollection;

public class PgpMailExtractor extends AMailProcessor {

	public PgpMailExtractor(final Session session) {
		super(session);
	}

	/**
	 * The key of the sender (the From address; any key if there is none); a NOT_FOUND key if the
	 * message holds none, an ERROR key if it cannot be read.
	 */
	public PgpEncryptionKey extractPublicKey(final MimeMessage msg) {
		final String from = MessageUtil.getFromEmail(msg).orElse(null);
		try {
			final List<Part> keyParts = new ArrayList<>();
			MimeSupport.walk(msg, part -> part.isMimeType(MimeSupport.PGP_KEYS) && keyParts.add(part));
			PGPPublicKeyRing found = null;
			for (final Part part : keyParts) {
				try (InputStream in = part.getInputStream()) {
					found = found != null ? found : ring(in, from);
				}
			}
			if (found == null) {
				found = autocrypt(msg, from);
			}
			return found != null ? new PgpEncryptionKey(found) : new PgpEncryptionKey(EKeyValidity.NOT_FOUND);
		} catch (final Exception e) {
			return new PgpEncryptionKey(EKeyValidity.ERROR);
		}
	}

	/** The key from the Autocrypt header whose addr is the sender, or null. */
	private static PGPPublicKeyRing autocrypt(final MimeMessage msg, final String from)
			throws MessagingException, IOException, PGPException {
		for (final String header : MessageUtil.getHeaders(msg, "Autocrypt")) {
			final Map<String, String> attributes = new HashMap<>();
			for (final String attribute : header.split(";")) {
				final int eq = attribute.indexOf('=');
				if (eq > 0) {
					attributes.put(attribute.substring(0, eq).trim().toLowerCase(), attribute.substring(eq + 1).trim());
				}
			}
			if (attributes.get("keydata") != null && attributes.get("addr") != null
					&& (from == null || from.equalsIgnoreCase(attributes.get("addr")))) {
				return ring(new ByteArrayInputStream(Base64.getMimeDecoder().decode(attributes.get("keydata"))),
						attributes.get("addr"));
			}
		}
		return null;
	}

	/** The ring with a user ID that names the email (the first ring if email is null), or null. */
	private static PGPPublicKeyRing ring(final InputStream in, final String email) throws IOException, PGPException {
		for (final PGPPublicKeyRing ring : new JcaPGPPublicKeyRingCollection(PGPUtil.getDecoderStream(in))) {
			if (email == null) {
				return ring;
			}
			for (final Iterator<String> ids = ring.getPublicKey().getUserIDs(); ids.hasNext();) {
				if (ids.next().toLowerCase().contains(email.toLowerCase())) {
					return ring;
				}
			}
		}
		return null;
	}
}
