/*
 * Applies signing and encryption to a message that is being appended through the IMAP proxy, and
 * changes the given MimeMessage in place. handleMessage first checks the license and detects any
 * cryptography the message already has. An already protected message gets at most extra
 * encryption. Any other message is signed and encrypted according to the configured usage, and the
 * preferred and fallback cryptography can be tried on separate copies. sign and encrypt each keep
 * a copy taken before calling their service, so a failed step can be rolled back and flagged with
 * an error header. At the end the original Message-ID is written back if processing changed it.
 */
package net.brilara.uptrust.proxy.imap.processor.append;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.uptrust.proxy.base.handler.IMailHandler;
import net.brilara.uptrust.service.cryptography.IEncryptionService;
import net.brilara.uptrust.service.cryptography.ISigningService;
import net.brilara.uptrust.service.cryptography.config.CryptographyServiceConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppendMailHandler implements IMailHandler {
	/**
	 * Context key under which callers store the Collection<Address> passed to the encryption
	 * service; the value is cast without a type check, and a missing entry passes null.
	 */
	public static final String RELEVANT_ADDRESSES_CONTEXT_KEY = "relevantAddresses";

	private static final Logger LOG = LoggerFactory.getLogger(AppendMailHandler.class);

	/**
	 * Added to the message only when a service reports a failure together with an exception, and
	 * it carries that exception's message.
	 */
	private static final String ENCRYPTION_ERROR_HEADER = "X-EncryptionError";
	private static final String SIGNING_ERROR_HEADER = "X-SigningError";

	private final AppendMailHandlerConfiguration config;

	/**
	 * The field is assigned before the null check, but a null configuration still ends
	 * construction with a NullPointerException.
	 */
	public AppendMailHandler(AppendMailHandlerConfiguration config) {
		this.config = config;
		if (config == null) {
			throw new NullPointerException("Configuration must not be null.");
		}
	}

	@Override
	public void handleMessage(final MimeMessage msg, final Map<String, Object> context) {
		// Captured before any processing so it can be restored at the end, because services and
		// overwrite may replace the header.
		final String msgId = MessageUtil.getMessageId(msg);
		LOG.debug("Handling appending message with ID \"{}\".", msgId);
		LOG.trace("Context for message handling: {}", context);

		// Without a valid license the message stays untouched, and the Message-ID restore at the
		// end is skipped as well.
		if (!config.getLicenseService().isValid()) {
			LOG.error("No valid license configured. Message with ID \"{}\" will not be cryptographically processed.", msgId);
			return;
		}

		// Determine currently used cryptography
		final Function<MimeMessage, ECryptographyType> detectCryptoFunc = config.getDetectCryptoFunc();
		if (detectCryptoFunc == null) {
			LOG.error("Can not determine cryptography of message. Uptrust not correctly configured. Cannot protect message.");
			return;
		}
		// NONE means no cryptography was found, so the else branch decides how to protect the
		// message from scratch.
		final ECryptographyType cryptography = detectCryptoFunc.apply(msg);
		// Messages that are already protected never get a signature added; they are encrypted with
		// the detected type only when the encryption predicate says they are not yet encrypted.
		if (cryptography != ECryptographyType.NONE) {
			// Check if message need further protection due to configuration
			if (config.getEncryptedPred().test(msg)) {
				LOG.info("Message with ID \"{}\" already protected.", msgId);
			} else {
				LOG.info("Message with ID \"{}\" needs additional encryption.", msgId);
				final IEncryptionService.EncryptionResult encnResult = encrypt(msg, cryptography, (Collection<Address>) context.get(RELEVANT_ADDRESSES_CONTEXT_KEY));
				LOG.debug("Result of encrypting message with ID \"{}\": {}", msgId, encnResult);
			}
		} else {
			// check how message should be protected by Uptrust
			final CryptographyServiceConfiguration.ECryptographyUsage cryptoUsage = config.getCryptographicUsage();
			LOG.info("Protecting message with ID \"{}\" with: {}", msgId, cryptoUsage);
			switch (cryptoUsage) {
			// Single-cryptography modes sign and encrypt once, with no copy and no second attempt.
			case PGP_ONLY, SMIME_ONLY:
				// no special checks
				handleMsg(msg, cryptoUsage.getCryptography(), context);
				break;
			// Both lambdas share the same context; the fallback runs on a copy, so its changes
			// reach the message only if it scores higher.
			case PGP_PREFERRED, SMIME_PREFERRED:
				final Function<MimeMessage, Integer> preferred = m -> handleMsg(m, cryptoUsage.getCryptography(), context);
				final Function<MimeMessage, Integer> fallback =
						m -> handleMsg(m, cryptoUsage.getFallbackCryptography(), context);
				handleWithFallback(msg, preferred, fallback);
				break;
			// Unknown usage values behave like SMIME_PREFERRED, with S/MIME first and PGP as the
			// fallback.
			default:
				LOG.warn("Unknown cryptographic usage encountered. Using default SMIME_PREFERRED to continue. Encountered usage: {}",
						cryptoUsage);
				handleWithFallback(msg, m -> handleMsg(m, ECryptographyType.SMIME, context), m -> handleMsg(m, ECryptographyType.PGP, context));
				break;
			}
		}

		// Restore the original message ID if processing changed it, unless the ID is wrapped in '!'
		if (msgId.charAt(0) == '!' && msgId.charAt(msgId.length() - 1) == '!') {
			return;
		} else if (msgId.equals(MessageUtil.getMessageId(msg))) {
			return;
		}
		try {
			msg.setHeader("Message-ID", msgId);
		} catch (MessagingException e) {
			LOG.warn("Could not reset message ID for message with sequence number: " + msg.getMessageNumber());
			LOG.debug("Failed to reset message ID.", e);
		}
	}

	/**
	 * Signs first and then encrypts the possibly signed message, so the encryption wraps the
	 * signature. A failed signing does not stop encryption. Returns how many of the two steps
	 * succeeded, from 0 to 2, and handleWithFallback uses that count to compare cryptography
	 * options.
	 */
	private int handleMsg(final MimeMessage msg, final ECryptographyType cryptography, final Map<String, Object> context) {
		int countSuccess = 0;
		final String msgId = MessageUtil.getMessageId(msg);

		final ISigningService.SigningResult signResult = sign(msg, cryptography);
		LOG.debug("Result of signing message with ID \"{}\": {}", msgId, signResult);
		countSuccess += (signResult.isSuccess() ? 1 : 0);

		final IEncryptionService.EncryptionResult encnResult = encrypt(msg, cryptography, (Collection<Address>) context.get(RELEVANT_ADDRESSES_CONTEXT_KEY));
		LOG.debug("Result of encrypting message with ID \"{}\": {}", msgId, encnResult);
		countSuccess += (encnResult.isSuccess() ? 1 : 0);

		return countSuccess;
	}

	private IEncryptionService.EncryptionResult encrypt(final MimeMessage msg, final ECryptographyType cryptography,
			final Collection<Address> addresses) {
		if (config.getEncryptionService() == null) {
			// Without an encryption service, report a successful result
			final IEncryptionService.EncryptionResult result = new IEncryptionService.EncryptionResult();
			result.setMessage(msg);
			// Every given address is reported under VALID.
			result.getValidity().put(EKeyValidity.VALID, addresses);
			return result;
		} else {
			// Taken before the service runs because the service may modify msg in place; if
			// copying fails, copy returns msg itself, and a later rollback then restores nothing.
			final MimeMessage safetyCopy = copy(msg);

			final String msgId = MessageUtil.getMessageId(msg);
			final IEncryptionService.EncryptionResult result = config.getEncryptionService().encrypt(msg, cryptography, addresses);
			LOG.debug("Encryption result for message with ID \"{}\": {}", msgId, result);
			if (result.isSuccess()) {
				// A service may return a different message object; its content is copied into msg
				// because callers keep working with their own reference.
				if (result.getMessage() != msg) {
					overwrite(result.getMessage(), msg);
				}
			} else {
				// Only failures that carry an exception are rolled back and flagged; a failure
				// without an exception leaves msg as the service left it, with no header.
				if (result.getException() != null) {
					overwrite(safetyCopy, msg);
					try {
						MessageUtil.setHeader(msg, ENCRYPTION_ERROR_HEADER, "Could not encrypt message. Error message: {0}",
								result.getException().getMessage());
					} catch (MessagingException e) {
						LOG.info("Could not set encryption error header in message with ID \"{}\". Error message: {}",
								msgId, e.getMessage());
						LOG.debug("Failed to set encryption error header.", e);
					}
				}
			}
			return result;
		}
	}

	/**
	 * Works like encrypt, but for the signing service. With no service it returns a VALID result;
	 * on success a different result message is copied into msg; on a failure with an exception the
	 * pre-signing copy is restored and the signing error header is added.
	 */
	private ISigningService.SigningResult sign(final MimeMessage msg, final ECryptographyType cryptography) {
		if (config.getSigningService() == null) {
			// Without a signing service, report a successful result
			final ISigningService.SigningResult result = new ISigningService.SigningResult();
			result.setMessage(msg);
			result.setValidity(EKeyValidity.VALID);
			return result;
		} else {
			final MimeMessage safetyCopy = copy(msg);

			final String msgId = MessageUtil.getMessageId(msg);
			final ISigningService.SigningResult result = config.getSigningService().sign(msg, cryptography);
			LOG.debug("Signing result for message with ID \"{}\": {}", msgId, result);
			if (result.isSuccess()) {
				if (result.getMessage() != msg) {
					overwrite(result.getMessage(), msg);
				}
			} else {
				if (result.getException() != null) {
					overwrite(safetyCopy, msg);
					try {
						MessageUtil.setHeader(msg, SIGNING_ERROR_HEADER, "Could not sign message. Error message: {0}",
								result.getException().getMessage());
					} catch (MessagingException e) {
						LOG.info("Could not set signing error header in message with ID \"{}\". Error message: {}",
								msgId, e.getMessage());
						LOG.debug("Failed to set signing error header.", e);
					}
				}
			}
			return result;
		}
	}

	/**
	 * Runs preferred on msg and, unless it reaches the maximum score of 2, runs fallback on a copy
	 * taken beforehand, then keeps whichever scored higher. Ties keep the preferred result:
	 * preferred 1 and fallback 1 leave msg as it is, while preferred 1 and fallback 2 copy the
	 * fallback message into msg.
	 */
	private void handleWithFallback(final MimeMessage msg, final Function<MimeMessage, Integer> preferred,
			final Function<MimeMessage, Integer> fallback) {
		MimeMessage fallbackMsg;
		try {
			// The copy must exist before preferred runs, because preferred changes msg in place.
			fallbackMsg = MessageUtil.copyMsg(msg);
		} catch (Exception e) {
			// Without a copy no fallback is possible, so only the preferred option is applied.
			LOG.warn("Could not create copy of message with ID \"" + MessageUtil.getMessageId(msg) +
					". Cannot try fallback option. Error message: " + e.getMessage(), e);
			preferred.apply(msg);
			return;
		}

		final int preferredSuccess = preferred.apply(msg);
		if (preferredSuccess == 2) { // both succeeded
			return;
		}

		final int fallbackSuccess = fallback.apply(fallbackMsg);
		if (preferredSuccess >= fallbackSuccess) {
			return;
		}
		overwrite(fallbackMsg, msg);
	}

	/**
	 * On failure this returns msg itself and only logs the error, so callers receive the same
	 * object rather than a copy.
	 */
	private MimeMessage copy(final MimeMessage msg) {
		try {
			return MessageUtil.copyMsg(msg);
		} catch (Exception e) {
			final String msgId = MessageUtil.getMessageId(msg);
			LOG.warn("Could not create copy of message with ID: {}", msgId);
			LOG.debug("Error creating copy of message with ID \"" + msgId + "\".", e);
			return msg;
		}
	}

	/**
	 * Errors are logged and swallowed, which leaves destination in whatever state overwriteMsg
	 * left it.
	 */
	private void overwrite(final MimeMessage source, final MimeMessage destination) {
		try {
			MessageUtil.overwriteMsg(source, destination);
		} catch (Exception e) {
			final String msgId = MessageUtil.getMessageId(destination);
			LOG.warn("Could not overwrite message with ID: {}", msgId);
			LOG.debug("Error overwriting message with ID \"" + msgId + "\".", e);
		}
	}
}
