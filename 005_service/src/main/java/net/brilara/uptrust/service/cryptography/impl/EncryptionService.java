/*
 * Encrypts a MIME message with PGP or S/MIME for a set of recipient addresses and records each
 * address under its key's validity. encrypt picks the format and, when no addresses are given,
 * falls back to the message's own recipients and sender. The private generic encrypt then looks up
 * one key per address through the key service, passes only valid keys to that format's encryptor
 * and copies its outcome into the EncryptionResult. Each encryptor is built once from the
 * configuration on first use and reused.
 */
package net.brilara.uptrust.service.cryptography.impl;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.brilara.cryptography.LazyLog;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.mail.encrypt.IEncryptionResult;
import net.brilara.cryptography.mail.encrypt.IMailEncryptor;
import net.brilara.cryptography.mail.encrypt.PgpMailEncryptor;
import net.brilara.cryptography.mail.encrypt.SmimeMailEncryptor;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.uptrust.service.cryptography.IEncryptionService;
import net.brilara.uptrust.service.cryptography.config.EncryptionServiceConfiguration;

public class EncryptionService
		extends CryptographicService<IEncryptionService.EncryptionResult, EncryptionServiceConfiguration>
		implements IEncryptionService {

	private PgpMailEncryptor pgpEncryptor;
	private SmimeMailEncryptor smimeEncryptor;

	/**
	 * Constructor.
	 * 
	 * @param config the configuration of this service
	 */
	public EncryptionService(final EncryptionServiceConfiguration config) {
		super(config);
	}

	@Override
	public EncryptionResult encrypt(final MimeMessage msg, final ECryptographyType cryptography,
			final Collection<Address> addresses) {
		final String msgId = MessageUtil.getMessageId(msg);
		this.getLog().debug("Encrypting {} message with ID \"{}\".", cryptography, msgId);

		final EncryptionResult result = new EncryptionResult();
		result.setMessage(msg);

		// cryptography must not be null, since switching on a null enum throws
		// NullPointerException. NONE and unknown values return a result holding only the message.
		switch (cryptography) {
		case PGP:
			// A null or empty address collection means encrypting for every address found in the
			// message headers.
			this.encryptPgp(result,
					(addresses == null || addresses.isEmpty()) ? this.getAddressesFromMsg(msg) : addresses);
			break;

		case SMIME:
			this.encryptSmime(result,
					(addresses == null || addresses.isEmpty()) ? this.getAddressesFromMsg(msg) : addresses);
			break;

		case NONE:
			this.getLog().info("Message with ID \"{}\" should explicitly not get encrypted.", msgId);
			break;

		default:
			this.getLog().error(
					"Unknown cryptography encountered. Message with ID \"{}\" will not be encrypted. Argument: {}",
					msgId, cryptography);
			break;
		}

		this.getLog().debug("Encryption result for message with ID \"{}\": {}", msgId, result);
		return result;
	}

	private void encryptPgp(final EncryptionResult result, final Collection<Address> addresses) {
		this.encrypt(result, this.getPgpEncryptor(), this::providePgpEncryptionKey, addresses);
	}

	private PgpMailEncryptor getPgpEncryptor() {
		if (this.pgpEncryptor == null)
			this.pgpEncryptor = this.createPgpEncryptor();
		return this.pgpEncryptor;
	}

	private PgpMailEncryptor createPgpEncryptor() {
		final PgpMailEncryptor encryptor = new PgpMailEncryptor(this.getConfig().getSession());
		encryptor.setProductInfo(this.getConfig().getProductInfo());
		// -1 means no forced algorithm, which leaves the encryptor's own choice in place. Any
		// other value is passed on as it is.
		if (this.getConfig().getPgpSymmetricKeyAlgorithm() != -1)
			encryptor.setForceSymmetricKeyAlgorithm(this.getConfig().getPgpSymmetricKeyAlgorithm());
		return encryptor;
	}

	private PgpEncryptionKey providePgpEncryptionKey(final String email) {
		return this.provideKey(email, PgpEncryptionKey.class);
	}

	private void encryptSmime(final EncryptionResult result, final Collection<Address> addresses) {
		this.encrypt(result, this.getSmimeEncryptor(), this::provideSmimeEncryptionKey, addresses);
	}

	private SmimeMailEncryptor getSmimeEncryptor() {
		if (this.smimeEncryptor == null) {
			this.smimeEncryptor = this.createSmimeEncryptor();
		}
		return this.smimeEncryptor;
	}

	private SmimeMailEncryptor createSmimeEncryptor() {
		final SmimeMailEncryptor encryptor = new SmimeMailEncryptor(this.getConfig().getSession());
		encryptor.setProductInfo(this.getConfig().getProductInfo());
		// The key size is only applied together with a forced algorithm. A configured size without
		// an algorithm is ignored.
		if (this.getConfig().getSmimeSymmetricKeyAlgorithm() != null) {
			encryptor.setForceSymmetricKeyAlgorithm(this.getConfig().getSmimeSymmetricKeyAlgorithm());
			encryptor.setForceSymmetricKeySize(this.getConfig().getSmimeSymmetricKeySize());
		}
		return encryptor;
	}

	private SmimeEncryptionKey provideSmimeEncryptionKey(final String email) {
		return this.provideKey(email, SmimeEncryptionKey.class);
	}

	private <T extends IPublicCryptographyKey<?>, U, R extends IEncryptionResult> void encrypt(
			final EncryptionResult result, final IMailEncryptor<T, R> encryptor, final Function<String, T> keyFunction,
			final Collection<Address> addresses) {
		// Key lookups run outside any try block, so an exception from the key service propagates
		// out of the public encrypt instead of being stored in the result.
		final Collection<T> keys = this.getEncryptionKeys(result, addresses, keyFunction);
		// Only keys that passed isValid reach the encryptor, so recipients with unusable keys are
		// left out. If every key is invalid, the encryptor receives an empty collection.
		final IEncryptionResult encResult = encryptor.encryptMessage(result.getMessage(), keys);
		result.setCryptography(encResult.getCryptography());
		// This replaces any earlier exception with the encryptor's, which may be null.
		result.setException(encResult.getException());
	}

	private <T extends IPublicCryptographyKey<?>> Collection<T> getEncryptionKeys(final EncryptionResult result,
			final Collection<Address> addresses, final Function<String, T> keyFunction) {
		this.getLog().debug("Looking up encryption keys for addresses: {}", addresses);

		final List<T> validKeys = new ArrayList<>(addresses.size());
		for (final Address address : addresses) {
			// The key service must return a key object for every address, even an invalid one,
			// because isValid is called on it without a null check.
			final T recipientKey = keyFunction.apply(MessageUtil.getEmail(address));
			if (recipientKey.isValid())
				validKeys.add(recipientKey);
			// Every address is filed under its key's validity, valid or not. For example,
			// recipients a and b whose keys report the same validity end up in one list. Duplicate
			// addresses in a caller-supplied collection are looked up and filed twice.
			Collection<Address> emails = result.getValidity().get(recipientKey.getKeyValidity());
			if (emails == null) {
				emails = new ArrayList<>();
				result.getValidity().put(recipientKey.getKeyValidity(), emails);
			}
			emails.add(address);
		}
		return validKeys;
	}

	private Collection<Address> getAddressesFromMsg(final MimeMessage msg) {
		// A set, so an address that is both a recipient and the sender is encrypted for only once,
		// as judged by Address.equals.
		final Set<Address> addresses = new HashSet<>();
		try {
			final Address[] recipients = msg.getAllRecipients();
			if (recipients != null)
				addresses.addAll(Arrays.asList(recipients));
		} catch (final MessagingException e) {
			this.getLog().error("Could not retrieve recipients from message with ID \"" + MessageUtil.getMessageId(msg)
					+ "\". Error message: " + e.getMessage(), e);
		}
		try {
			final Address[] from = msg.getFrom();
			if (from != null)
				addresses.addAll(Arrays.asList(from));
		} catch (final MessagingException e) {
			this.getLog().error("Could not retrieve sender from message with ID \"" + MessageUtil.getMessageId(msg)
					+ "\". Error message: " + e.getMessage(), e);
		}

		this.getLog().debug("Extracted addresses from message with ID \"{}\": {}",
				new LazyLog(() -> MessageUtil.getMessageId(msg)), addresses);
		return addresses;
	}

}
