// Stand-in for the mail-crypto library: decrypts PGP/MIME (multipart/encrypted) messages in place and, when enabled, inline armored text and binary attachments.
package net.brilara.cryptography.mail.decrypt;

import jakarta.activation.DataHandler;
import jakarta.activation.MimetypesFileTypeMap;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.mail.AMailProcessor;
import net.brilara.cryptography.mail.IKeyProvider;
import net.brilara.cryptography.mail.visitor.specific.MimeSupport;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPCompressedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedDataList;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPLiteralData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPOnePassSignatureList;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.PublicKeyDataDecryptorFactory;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;

public class PgpMailDecryptor extends AMailProcessor implements IMailDecryptor<PgpDecryptionKey, Long> {
	private boolean checkInline;
	private Pattern binaryRegex;
	private boolean preferredAlgorithmUsed;

	public PgpMailDecryptor(final Session session) {
		super(session);
	}

	/** Also look for armored OpenPGP messages in text parts and, with a regex, binary attachments. */
	public void setCheckInline(final boolean checkInline) {
		this.checkInline = checkInline;
	}

	/** The file names of encrypted binary attachments (inline checking only); null for none. */
	public void setBinaryRegex(final String binaryRegex) {
		this.binaryRegex = binaryRegex == null ? null : Pattern.compile(binaryRegex);
	}

	/**
	 * Whether the last decryption used a symmetric algorithm that its decryption key states as
	 * preferred (AES-128 implied, as RFC 9580 has it); for a key that states none (preferences
	 * often sit on the primary key only), any AES.
	 */
	public boolean isPreferredAlgorithmUsed() {
		return preferredAlgorithmUsed;
	}

	@Override
	public boolean isEncrypted(final MimeMessage msg) throws IOException, MessagingException {
		return MimeSupport.walk(msg, this::isEncryptedPart);
	}

	private boolean isEncryptedPart(final Part part) throws MessagingException, IOException {
		if (MimeSupport.is(part, "multipart/encrypted", MimeSupport.PGP_ENCRYPTED)) {
			return true;
		}
		if (!checkInline || part.isMimeType("multipart/*")) {
			return false;
		}
		final String text = MimeSupport.text(part);
		return text != null ? text.contains(MimeSupport.BEGIN_MESSAGE) : isBinaryEncrypted(part);
	}

	private boolean isBinaryEncrypted(final Part part) throws MessagingException {
		return binaryRegex != null && part.getFileName() != null && binaryRegex.matcher(part.getFileName()).matches();
	}

	@Override
	public void decryptMessage(final MimeMessage msg, final IKeyProvider<Long, PgpDecryptionKey> keyProvider)
			throws IOException, MessagingException {
		preferredAlgorithmUsed = true;
		final boolean decrypted = MimeSupport.walk(msg, part -> {
			if (!isEncryptedPart(part)) {
				return false;
			}
			if (part.isMimeType("multipart/*")) {
				decryptMime(part, keyProvider);
			} else if (MimeSupport.text(part) != null) {
				decryptText(part, keyProvider);
			} else {
				decryptBinary(part, keyProvider);
			}
			return true;
		});
		preferredAlgorithmUsed &= decrypted;
		if (decrypted) {
			msg.saveChanges();
		}
	}

	/** multipart/encrypted: the second part holds the encrypted MIME entity. */
	private void decryptMime(final Part part, final IKeyProvider<Long, PgpDecryptionKey> keyProvider)
			throws MessagingException, IOException {
		final Multipart multipart = (Multipart) part.getContent();
		if (multipart.getCount() < 2) {
			throw new MessagingException("multipart/encrypted without encrypted data");
		}
		final byte[] entity;
		try (InputStream in = multipart.getBodyPart(1).getInputStream()) {
			entity = decrypt(in, keyProvider).data();
		}
		MimeSupport.replaceContent(part, new MimeBodyPart(new ByteArrayInputStream(entity)));
	}

	private void decryptText(final Part part, final IKeyProvider<Long, PgpDecryptionKey> keyProvider)
			throws MessagingException, IOException {
		final String text = MimeSupport.text(part);
		final Matcher blocks = MimeSupport.encryptedBlocks(text);
		final StringBuilder plain = new StringBuilder();
		while (blocks.find()) {
			final Clear clear = decrypt(new ByteArrayInputStream(blocks.group().getBytes(MimeSupport.charset(part))),
					keyProvider);
			blocks.appendReplacement(plain, Matcher.quoteReplacement(text(clear.data(), MimeSupport.charset(part))));
		}
		blocks.appendTail(plain);
		MimeSupport.setText(part, plain.toString());
	}

	private void decryptBinary(final Part part, final IKeyProvider<Long, PgpDecryptionKey> keyProvider)
			throws MessagingException, IOException {
		final Clear clear;
		try (InputStream in = part.getInputStream()) {
			clear = decrypt(in, keyProvider);
		}
		final String name = clear.fileName().isEmpty() || PGPLiteralData.CONSOLE.equals(clear.fileName())
				? part.getFileName().replaceFirst("\\.[^.]*$", "")
				: clear.fileName();
		part.setDataHandler(new DataHandler(
				new ByteArrayDataSource(clear.data(), MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(name))));
		part.setFileName(name);
	}

	/** The decrypted text: UTF-8 if it is valid UTF-8, else in the charset of its part. */
	private static String text(final byte[] data, final Charset charset) {
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
		} catch (final CharacterCodingException e) {
			return new String(data, charset);
		}
	}

	/** The file name and the content of decrypted literal data. */
	private record Clear(String fileName, byte[] data) {
	}

	/**
	 * Decrypts an OpenPGP message (armored or binary) with the first valid key the provider gives
	 * for one of its recipients, and returns its literal data.
	 */
	private Clear decrypt(final InputStream in, final IKeyProvider<Long, PgpDecryptionKey> keyProvider)
			throws MessagingException, IOException {
		try {
			final JcaPGPObjectFactory factory = new JcaPGPObjectFactory(PGPUtil.getDecoderStream(in));
			Object object = factory.nextObject();
			while (object != null && !(object instanceof PGPEncryptedDataList)) {
				object = factory.nextObject();
			}
			if (object == null) {
				throw new MessagingException("No OpenPGP encrypted data found");
			}
			final List<String> keyIds = new ArrayList<>();
			for (final PGPEncryptedData data : (PGPEncryptedDataList) object) {
				if (!(data instanceof final PGPPublicKeyEncryptedData encrypted)) {
					continue;
				}
				keyIds.add(Long.toHexString(encrypted.getKeyID()).toUpperCase());
				final PgpDecryptionKey key = keyProvider.provideKey(encrypted.getKeyID());
				if (key == null || !key.isValid()) {
					continue;
				}
				final PublicKeyDataDecryptorFactory decryptorFactory = new JcePublicKeyDataDecryptorFactoryBuilder()
						.setProvider(SecurityUtil.getProvider()).setContentProvider(SecurityUtil.getProvider())
						.build(key.getKey());
				preferredAlgorithmUsed &= preferences(key)
						.contains(encrypted.getSymmetricAlgorithm(decryptorFactory));
				return literal(encrypted, encrypted.getDataStream(decryptorFactory));
			}
			throw new MessagingException("Found no valid private key for key IDs " + keyIds);
		} catch (final PGPException e) {
			throw new MessagingException("Could not decrypt OpenPGP data: " + e.getMessage(), e);
		}
	}

	/** The literal data of the decrypted stream, read in full, after the integrity check. */
	private static Clear literal(final PGPPublicKeyEncryptedData encrypted, final InputStream clear)
			throws IOException, PGPException, MessagingException {
		JcaPGPObjectFactory factory = new JcaPGPObjectFactory(clear);
		Object object = factory.nextObject();
		if (object instanceof final PGPCompressedData compressed) {
			factory = new JcaPGPObjectFactory(compressed.getDataStream());
			object = factory.nextObject();
		}
		if (object instanceof PGPOnePassSignatureList) {
			object = factory.nextObject();
		}
		if (!(object instanceof final PGPLiteralData literal)) {
			throw new MessagingException("No literal data in the OpenPGP message");
		}
		final byte[] data = literal.getInputStream().readAllBytes();
		if (encrypted.isIntegrityProtected() && !encrypted.verify()) {
			throw new MessagingException("OpenPGP integrity check failed");
		}
		return new Clear(literal.getFileName(), data);
	}

	/** The symmetric algorithms the key's self-signatures state as preferred, plus AES-128; else all AES. */
	private static List<Integer> preferences(final PgpDecryptionKey key) {
		final List<Integer> algorithms = new ArrayList<>();
		if (key.getSecretKey() != null) {
			final PGPPublicKey publicKey = key.getSecretKey().getPublicKey();
			for (final Iterator<PGPSignature> it = publicKey.getSignatures(); it.hasNext();) {
				final PGPSignature sig = it.next();
				if ((sig.getKeyID() == publicKey.getKeyID() || sig.getSignatureType() == PGPSignature.SUBKEY_BINDING)
						&& sig.getHashedSubPackets() != null
						&& sig.getHashedSubPackets().getPreferredSymmetricAlgorithms() != null) {
					for (final int algorithm : sig.getHashedSubPackets().getPreferredSymmetricAlgorithms()) {
						algorithms.add(algorithm);
					}
				}
			}
		}
		if (algorithms.isEmpty()) {
			algorithms.add(SymmetricKeyAlgorithmTags.AES_256);
			algorithms.add(SymmetricKeyAlgorithmTags.AES_192);
		}
		algorithms.add(SymmetricKeyAlgorithmTags.AES_128);
		return algorithms;
	}
}
