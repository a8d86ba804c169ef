// Stand-in for the mail-crypto library: encrypts a message in place as PGP/MIME (RFC 3156 multipart/encrypted) for all given keys.
package net.brilara.cryptography.mail.encrypt;

import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.mail.AMailProcessor;
import net.brilara.cryptography.mail.MailResult;
import net.brilara.cryptography.mail.visitor.specific.MimeSupport;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;
import net.brilara.thirdparty.org.bouncycastle.bcpg.CompressionAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPLiteralData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

public class PgpMailEncryptor extends AMailProcessor implements IMailEncryptor<PgpEncryptionKey, MailResult> {

	private int forceSymmetricKeyAlgorithm = -1;

	public PgpMailEncryptor(final Session session) {
		super(session);
	}

	/** An OpenPGP symmetric algorithm id (SymmetricKeyAlgorithmTags) to use instead of the recipients' preference. */
	public void setForceSymmetricKeyAlgorithm(final int algorithm) {
		this.forceSymmetricKeyAlgorithm = algorithm;
	}

	@Override
	public MailResult encryptMessage(final MimeMessage msg, final Collection<PgpEncryptionKey> keys) {
		if (keys == null || keys.isEmpty()) {
			return new MailResult(ECryptographyType.NONE, null);
		}
		try {
			final byte[] content = MimeSupport.canonical(MimeSupport.contentPart(msg));

			final PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
					new JcePGPDataEncryptorBuilder(symmetricAlgorithm(keys)).setWithIntegrityPacket(true)
							.setSecureRandom(new SecureRandom()).setProvider(SecurityUtil.getProvider()));
			for (final PgpEncryptionKey key : keys) {
				generator.addMethod(
						new JcePublicKeyKeyEncryptionMethodGenerator(key.getKey()).setProvider(SecurityUtil.getProvider()));
			}
			final ByteArrayOutputStream armored = new ByteArrayOutputStream();
			try (ArmoredOutputStream armor = MimeSupport.armor(armored, productInfo);
					OutputStream encrypted = generator.open(armor, new byte[1 << 16]);
					OutputStream compressed = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP)
							.open(encrypted);
					OutputStream literal = new PGPLiteralDataGenerator().open(compressed, PGPLiteralData.BINARY, "",
							content.length, new Date())) {
				literal.write(content);
			}

			final MimeBodyPart version = new MimeBodyPart();
			version.setDataHandler(new DataHandler(new ByteArrayDataSource("Version: 1\r\n", MimeSupport.PGP_ENCRYPTED)));
			version.setHeader("Content-Type", MimeSupport.PGP_ENCRYPTED);
			version.setHeader("Content-Description", "PGP/MIME version identification");
			final MimeBodyPart data = new MimeBodyPart();
			data.setDataHandler(new DataHandler(new ByteArrayDataSource(armored.toByteArray(), "application/octet-stream")));
			data.setHeader("Content-Type", "application/octet-stream; name=\"encrypted.asc\"");
			data.setHeader("Content-Description", "OpenPGP encrypted message");
			data.setHeader("Content-Disposition", "inline; filename=\"encrypted.asc\"");
			for (final MimeBodyPart part : List.of(version, data)) {
				part.setHeader("Content-Transfer-Encoding", "7bit");
			}
			final MimeMultipart multipart = MimeSupport.multipart("encrypted", MimeSupport.PGP_ENCRYPTED, null);
			multipart.addBodyPart(version);
			multipart.addBodyPart(data);

			MimeSupport.replaceContent(msg, multipart);
			msg.saveChanges();
			return new MailResult(ECryptographyType.PGP, null);
		} catch (final Exception e) {
			return new MailResult(ECryptographyType.PGP, e);
		}
	}

	/**
	 * The forced algorithm; else the first of the first key's preferences that every key accepts
	 * (AES-128 counts as accepted by all, as RFC 9580 has it).
	 */
	private int symmetricAlgorithm(final Collection<PgpEncryptionKey> keys) {
		if (forceSymmetricKeyAlgorithm != -1) {
			return forceSymmetricKeyAlgorithm;
		}
		final List<List<Integer>> preferences = new ArrayList<>();
		for (final PgpEncryptionKey key : keys) {
			preferences.add(preferences(key));
		}
		for (final Integer algorithm : preferences.get(0)) {
			if (preferences.stream().allMatch(p -> p.contains(algorithm))) {
				return algorithm;
			}
		}
		return SymmetricKeyAlgorithmTags.AES_128;
	}

	/** The symmetric algorithms the key's holder prefers, from the key's or its primary key's self-signatures. */
	private static List<Integer> preferences(final PgpEncryptionKey key) {
		final List<Integer> algorithms = new ArrayList<>();
		final PGPPublicKey primary = key.getKeyRing() != null ? key.getKeyRing().getPublicKey() : key.getKey();
		for (final PGPPublicKey holder : List.of(key.getKey(), primary)) {
			for (final Iterator<PGPSignature> it = holder.getSignatures(); it.hasNext() && algorithms.isEmpty();) {
				final PGPSignature sig = it.next();
				if (sig.getKeyID() == primary.getKeyID() && sig.getHashedSubPackets() != null
						&& sig.getHashedSubPackets().getPreferredSymmetricAlgorithms() != null) {
					for (final int algorithm : sig.getHashedSubPackets().getPreferredSymmetricAlgorithms()) {
						algorithms.add(algorithm);
					}
				}
			}
		}
		algorithms.add(SymmetricKeyAlgorithmTags.AES_128);
		return algorithms;
	}
}
