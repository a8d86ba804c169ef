package net.brilara.uptrust.proxy.base.handler.outgoing;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.uptrust.plugin.delivery.DeliveryRequest;
import net.brilara.uptrust.plugin.delivery.DeliveryResult;
import net.brilara.uptrust.plugin.delivery.ECryptoMethod;
import net.brilara.uptrust.plugin.delivery.ISecureDeliveryPlugin;
import net.brilara.uptrust.plugin.delivery.SenderKey;
import net.brilara.uptrust.proxy.base.handler.EProcessingBehaviour;
import net.brilara.uptrust.proxy.base.handler.HandleResult;
import net.brilara.uptrust.proxy.base.handler.IComplexMailHandler;
import net.brilara.uptrust.service.EResult;
import net.brilara.uptrust.service.authresult.IDkimService;
import net.brilara.uptrust.service.authresult.IDkimService.DkimVerificationResult;
import net.brilara.uptrust.service.authresult.ISpfService;
import net.brilara.uptrust.service.authresult.ISpfService.SpfVerificationResult;
import net.brilara.uptrust.service.cryptography.IEncryptionService.EncryptionResult;
import net.brilara.uptrust.service.cryptography.ISigningService.SigningResult;
import net.brilara.uptrust.service.cryptography.config.CryptographyServiceConfiguration.ECryptographyUsage;
import net.brilara.uptrust.service.cryptography.config.EProtectionFailureBehaviour;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an outgoing mail handler.
 */
public class OutgoingMailHandler implements IComplexMailHandler {
	private static final Logger LOG = LoggerFactory.getLogger(OutgoingMailHandler.class);

	/**
	 * <ul>
	 * <li>
	 * Context key for required protection addresses. The map value must be an instance of {@link Collection} containing {@link Address} instances.<br>
	 * Targeted data type: {@code Collection<Address>}</li>
	 * <li>
	 * Context key for optional protection addresses. The map value must be an instance of {@link Collection} containing {@link Address} instances.<br>
	 * Targeted data type: {@code Collection<Address>}</li>
	 * <li>
	 * Context key for the option to validate the DKIM of the uptrusted content. The map value must be an instance of {@link Boolean}.<br>
	 * Targeted data type: {@code Boolean}</li>
	 * <li>
	 * Context key for the option to validate the SPF of the uptrusted content. The map value must be an instance of {@link Boolean}.<br>
	 * Targeted data type: {@code Boolean}</li>
	 * <li>
	 * Context key for the sender address of the uptrusted message. The map value must be an instance of {@link Address}.<br>
	 * Targeted data type: {@code Address}</li>
	 * <li>
	 * Context key for the client IP address of the uptrusted message. The map value must be an instance of {@link String}.<br>
	 * Targeted data type: {@code String}</li>
	 * <li>
	 * Context key for the client host address of the uptrusted message. The map value must be an instance of {@link String}.<br>
	 * Targeted data type: {@code String}</li>
	 * </ul>
	 */
	public static final String REQUIRED_PROTECTION_ADDRESSES_CONTEXT_KEY = "requiredProtectionAddresses",
					OPTIONAL_PROTECTION_ADDRESSES_CONTEXT_KEY = "optionalProtectionAddresses", VERIFY_DKIM_CONTEXT_KEY = "verifyDKIM",
					VERIFY_SPF_CONTEXT_KEY = "verifySPF", SENDER_ADDRESS_CONTEXT_KEY = "senderAddress", CLIENT_IP_ADDRESS_CONTEXT_KEY = "clientIpAddr",
					CLIENT_HOST_ADDRESS_CONTEXT_KEY = "clientHostAddr";
	/**
	 * <ul>
	 * <li>Result key for the addresses encryption was attempted for. The result value must be an instance of {@link Collection} containing {@link Address} instances.<br>
	 * Targeted data type: {@code Collection<Address>}</li>
	 * <li>Result key for the cryptography used for encryption. The result value must be an instance of {@link ECryptographyType}.<br>
	 * Targeted data type: {@code ECryptographyType}</li>
	 * </ul>
	 */
	public static final String ADDRESSES_RESULT_KEY = "addresses", CRYPTOGRAPHY_RESULT_KEY = "cryptography";

	/**
	 * Placeholder class for data to pass as a parameter to prevent long lists of parameters. Its data is rather unorganized.
	 */
	private static final class CryptoData {
		/** The mail message that should be processed. It will be changed so that it is securely protected in the end. */
		public MimeMessage primaryMsg;
		/** The mail message to use when processing needs to be canceled and the message needs to be overwritten. */
		public MimeMessage safeMsg;
		/** The message ID. */
		public String msgId;
		/** The addresses that must be encrypted for. */
		public Collection<Address> encRequiredAddresses;
		/** The addresses that should be encrypted for if possible. */
		public Collection<Address> encOptionalAddresses;
		/** The sender of the mail. */
		public Address sender;
		/** The behavior on protection failure. */
		public EProtectionFailureBehaviour failureBehaviour;
		/** The resulting processing behavior. */
		public EProcessingBehaviour processingBehaviourOnFailure;
		/** The result of the encryption. */
		public EncryptionResult encResult;
		/** The result of the signing. */
		public SigningResult signResult;

		/**
		 * Default constructor.
		 */
		public CryptoData() {}

		/**
		 * Copy constructor.
		 *
		 * @param copy The object to copy.
		 */
		public CryptoData(final CryptoData copy) {
			// References only; the messages and address collections are shared with the copied
			// object.
			this.primaryMsg = copy.primaryMsg;
			this.safeMsg = copy.safeMsg;
			this.msgId = copy.msgId;
			this.encRequiredAddresses = copy.encRequiredAddresses;
			this.encOptionalAddresses = copy.encOptionalAddresses;
			this.sender = copy.sender;
			this.failureBehaviour = copy.failureBehaviour;
			this.processingBehaviourOnFailure = copy.processingBehaviourOnFailure;
			this.encResult = copy.encResult;
			this.signResult = copy.signResult;
		}
	}

	/** Outcome of the secure delivery plugin step. */
	private enum EPluginDeliveryOutcome {
		/** No plugin registered, no plugin-eligible recipients, or successful entries remain - proceed with default behavior. */
		CONTINUE,
		/** Plugin delivered all plugin-eligible recipients; those recipients receive no further message. */
		ALL_HANDLED,
		/**
		 * Plugin failed with TIMEOUT or REJECTED. Proceed as if no plugin were installed.
		 */
		FALLBACK,
		/**
		 * Non-recoverable plugin failure. {@code map()} sets the processing behavior of all unsuccessful entries to
		 * {@link EProcessingBehaviour#ABORT}.
		 */
		HARD_ABORT
	}

	@FunctionalInterface
	private interface KeyEncoder<T> {
		byte[] encode(T key) throws Exception;
	}

	private static final String ENCRYPTION_ERROR_HEADER = "X-EncryptionError", SIGNING_ERROR_HEADER = "X-SigningError";

	private static final AtomicInteger PLUGIN_THREAD_COUNTER =
					new AtomicInteger(0);
	private static final ThreadFactory PLUGIN_THREAD_FACTORY =
					r -> {
						Thread t = new Thread(r, "uptrust-plugin-delivery-" +
										PLUGIN_THREAD_COUNTER.incrementAndGet());
						// Daemon threads do not keep the JVM alive if a plugin call never returns.
						t.setDaemon(true);
						return t;
					};
	/**
	 * No core threads and a SynchronousQueue, so nothing is queued: each call needs a free or new
	 * thread, with at most 64 at once. A further concurrent call is rejected by AbortPolicy and
	 * reported as REJECTED. Idle threads end after 60 seconds.
	 */
	private static final ExecutorService PLUGIN_EXECUTOR =
					new ThreadPoolExecutor(0, 64, 60L, TimeUnit.SECONDS,
									new SynchronousQueue<>(),
									PLUGIN_THREAD_FACTORY,
									new ThreadPoolExecutor.AbortPolicy());

	/** Terminates the plugin delivery thread pool. */
	public static void shutdownExecutor() {
		// The pool is static and shared by every handler instance. After this call every
		// submission is rejected, so plugin calls end as REJECTED.
		PLUGIN_EXECUTOR.shutdownNow();
	}

	/** Configuration of the handler. */
	private final OutgoingMailHandlerConfiguration config;

	/**
	 * Constructor of the handler.
	 *
	 * @param config The configuration class.
	 */
	public OutgoingMailHandler(final OutgoingMailHandlerConfiguration config) {
		this.config = config;
		if (config == null) {
			throw new NullPointerException("Configuration must not be null.");
		}
		validateFallbackKey();
	}

	private void validateFallbackKey() {
		final ECryptographyUsage usage = this.config.getCryptographicUsage();
		// Checked once at construction so a missing key stops the handler from being created
		// rather than failing per message. The preferred modes need keys for both cryptographies.
		switch (usage) {
			case SMIME_ONLY, PGP_ONLY -> {
				if (!this.config.getCheckFallbackKey().test(usage.getCryptography())) {
					throw new IllegalStateException("Fallback key for " + usage.getCryptography() + " is not available.");
				}
			}
			case SMIME_PREFERRED, PGP_PREFERRED -> {
				if (!this.config.getCheckFallbackKey().test(usage.getCryptography())) {
					throw new IllegalStateException("Fallback key for " + usage.getCryptography() + " is not available.");
				}
				if (!this.config.getCheckFallbackKey().test(usage.getFallbackCryptography())) {
					throw new IllegalStateException("Fallback key for " + usage.getFallbackCryptography() + " is not available.");
				}
			}
			default -> throw new IllegalArgumentException("Unknown cryptographic usage encountered: " + usage);
		}
	}

	/** {@inheritDoc} */
	@Override
	public HandleResult handleMessage(final MimeMessage msg, final Map<String, Object> context) {
		final String msgId = MessageUtil.getMessageId(msg);
		LOG.debug("Handling outgoing message with ID \"{}\".", msgId);
		LOG.trace("Context for message handling: {}", context);

		// Normal processing: Secure the message if possible
		final CryptoData cryptoData = new CryptoData();
		cryptoData.primaryMsg = msg;
		cryptoData.msgId = msgId;
		// Unmodifiable views; a missing key yields an empty collection.
		cryptoData.encRequiredAddresses =
						Collections.unmodifiableCollection((Collection<Address>)context.getOrDefault(REQUIRED_PROTECTION_ADDRESSES_CONTEXT_KEY, Collections.emptyList()));
		// An address listed as both required and optional is treated only as required.
		cryptoData.encOptionalAddresses = Collections.unmodifiableCollection(ListUtils
						.removeAll((Collection<Address>)context.getOrDefault(OPTIONAL_PROTECTION_ADDRESSES_CONTEXT_KEY, Collections.emptyList()), cryptoData.encRequiredAddresses));
		cryptoData.sender = (Address)context.get(SENDER_ADDRESS_CONTEXT_KEY);
		cryptoData.failureBehaviour = this.config.getFailureBehaviour();
		// Every behaviour other than ABORT, including NOTIFY, lets failed messages go on. NOTIFY
		// only replaces their body later in map().
		cryptoData.processingBehaviourOnFailure = cryptoData.failureBehaviour == EProtectionFailureBehaviour.ABORT ?
						EProcessingBehaviour.ABORT :
						EProcessingBehaviour.CONTINUE;

		// Check the license
		if (!this.config.getLicenseService().isValid()) {
			LOG.error("No valid license configured. Message with ID \"{}\" will not be cryptographically processed.", msgId);
			return new HandleResult(Collections
							.singletonList(createResult(cryptoData.primaryMsg, ECryptographyType.NONE, EResult.FAILURE, cryptoData.processingBehaviourOnFailure,
											cryptoData.encRequiredAddresses)));
		}

		// Get cryptography of primaryMsg
		final Function<MimeMessage, ECryptographyType> detectCryptoFunc = this.config.getDetectCryptoFunc();
		if (detectCryptoFunc == null) {
			LOG.error("Cannot determine cryptography of message. Uptrust not correctly configured. Cannot protect message.");
			return new HandleResult(Collections
							.singletonList(createResult(cryptoData.primaryMsg, ECryptographyType.NONE, EResult.FAILURE, cryptoData.processingBehaviourOnFailure,
											cryptoData.encRequiredAddresses)));
		}

		final Boolean validateDkim = (Boolean)context.get(VERIFY_DKIM_CONTEXT_KEY);
		// DKIM and SPF results are only logged and never change how the message is processed.
		if ((validateDkim != null) && validateDkim) {
			validateDkim(msg);
		}

		final Boolean validateSpf = (Boolean)context.get(VERIFY_SPF_CONTEXT_KEY);
		if ((validateSpf != null) && validateSpf) {
			// A missing sender is passed as the text "null".
			validateSpf(msg, String.valueOf(cryptoData.sender), (String)context.get(CLIENT_IP_ADDRESS_CONTEXT_KEY),
							(String)context.get(CLIENT_HOST_ADDRESS_CONTEXT_KEY));
		}

		// Call subprocessing depending on the cryptography and already existing protection
		HandleResult result;
		// Messages already using some cryptography are either passed on as protected or get an
		// extra encryption layer. Only plain messages are also signed.
		final ECryptographyType cryptography = detectCryptoFunc.apply(msg);
		if (cryptography != ECryptographyType.NONE) {
			if (this.config.getEncryptedPred().test(msg)) {
				result = handleProtected(cryptoData, cryptography);
			} else {
				result = handleNeedsEncryption(cryptoData, cryptography);
			}
		} else {
			result = handleUnprotected(cryptoData);
		}
		for (final Map<String, Object> map : result.getResultData()) {
			final MimeMessage createdMsg = (MimeMessage)map.get("message");
			// Created messages get the original Message-ID back so every result keeps the incoming
			// ID. Entries without a message, entries already carrying that ID, and IDs that both
			// start and end with '!' are left unchanged.
			if ((createdMsg == null) || ((msgId.charAt(0) == '!') && (msgId.charAt(msgId.length() - 1) == '!'))
							|| msgId.equals(MessageUtil.getMessageId(createdMsg))) {
				continue;
			}
			try {
				createdMsg.setHeader("Message-ID", msgId);
			} catch (final MessagingException e) {
				LOG.warn("Could not reset message ID for message with sequence number: " + createdMsg.getMessageNumber());
				LOG.debug("Failed to reset message ID.", e);
			}
		}
		return result;
	}

	private void validateDkim(final MimeMessage msg) {
		final IDkimService dkimService = this.config.getDkimService();
		if (dkimService != null) {
			final DkimVerificationResult result = dkimService.verify(msg);
			LOG.info("DKIM verification result for message with ID \"{}\": {}", result.getMessageId(), result);
		}
	}

	private void validateSpf(final MimeMessage msg, final String email, final String ipAddr, final String hostAddr) {
		final ISpfService spfService = this.config.getSpfService();
		if (spfService != null) {
			final SpfVerificationResult result = spfService.verify(msg, email, ipAddr, hostAddr);
			LOG.info("SPF verification result for message with ID \"{}\": {}", result.getMessageId(), result);
		}
	}

	/**
	 * Handles a message that is already protected.
	 *
	 * @param process The data of the message to process.
	 * @param cryptography The cryptography used. Useful later on when collecting results.
	 * @return The result of the processing.
	 */
	private HandleResult handleProtected(final CryptoData process, final ECryptographyType cryptography) {
		LOG.info("Message with ID \"{}\" already protected.", process.msgId);
		final Set<Address> merged =
						Stream.concat(process.encRequiredAddresses.stream(), process.encOptionalAddresses.stream()).collect(Collectors.toSet());
		// Nothing is re-encrypted; every required and optional address is reported as a success
		// with the detected cryptography.
		return new HandleResult(Collections.singletonList(createResult(process.primaryMsg, cryptography, EResult.SUCCESS, EProcessingBehaviour.CONTINUE, merged)));
	}

	/**
	 * Handles a message that is protected, but needs an additional layer of protection.
	 *
	 * @param process The data of the message to process. Its message will also be changed in the end.
	 * @param cryptography The cryptography used. Useful later on when collecting results.
	 * @return The result of the processing.
	 */
	private HandleResult handleNeedsEncryption(final CryptoData process, final ECryptographyType cryptography) {
		LOG.info("Message with ID \"{}\" needs additional encryption.", process.msgId);
		// Snapshot before encryption; map() sends it to recipients that could not be encrypted
		// for.
		process.safeMsg = copy(process.primaryMsg);
		encrypt(process, cryptography);
		LOG.debug("Result of encrypting message with ID \"{}\": {}", process.msgId, process.encResult);
		if (process.primaryMsg != process.encResult.getMessage()) {
			overwrite(process.encResult.getMessage(), process.primaryMsg);
		}
		return map(process);
	}

	/**
	 * Handles a message that is not protected.
	 *
	 * @param process The data of the message to process. Its message will also be changed in the end.
	 * @return The result of the processing.
	 */
	private HandleResult handleUnprotected(final CryptoData process) {
		final ECryptographyUsage cryptoUsage = this.config.getCryptographicUsage();
		LOG.info("Protecting message with ID \"{}\" with: {}", process.msgId, cryptoUsage);
		final CryptoData resultData = switch (cryptoUsage) {
			case SMIME_ONLY, PGP_ONLY -> {
				handleMsg(process, cryptoUsage.getCryptography());
				yield process;
			}
			case SMIME_PREFERRED, PGP_PREFERRED -> {
				final Consumer<CryptoData> preferred = d -> handleMsg(d, cryptoUsage.getCryptography());
				final Consumer<CryptoData> fallback = d -> handleMsg(d, cryptoUsage.getFallbackCryptography());
				yield handleWithFallback(process, preferred, fallback);
			}
			default -> {
				LOG.warn("Unknown cryptographic usage encountered. Using default SMIME_PREFERRED to continue. Encountered usage: {}", cryptoUsage);
				yield handleWithFallback(process, d -> handleMsg(d, ECryptographyType.SMIME), d -> handleMsg(d, ECryptographyType.PGP));
			}
		};
		return map(resultData);
	}

	/**
	 * Signing happens before encryption. safeMsg is taken again before each step, so an encryption
	 * failure falls back to the signed but unencrypted message, not the original.
	 */
	private void handleMsg(final CryptoData process, final ECryptographyType cryptography) {
		// Sign it
		process.safeMsg = copy(process.primaryMsg);
		sign(process, cryptography);
		LOG.debug("Result of signing message with ID \"{}\": {}", process.msgId, process.signResult);
		// Encrypt it
		process.safeMsg = copy(process.primaryMsg);
		encrypt(process, cryptography);
		LOG.debug("Result of encrypting message with ID \"{}\": {}", process.msgId, process.encResult);
	}

	private void encrypt(final CryptoData process, final ECryptographyType cryptography) {
		final MimeMessage msg = process.primaryMsg;
		final EncryptionResult result;
		// Without an encryption service the message stays unchanged and all required addresses
		// count as VALID. Optional addresses then appear in no validity group.
		if (this.config.getEncryptionService() == null) {
			result = new EncryptionResult();
			result.setMessage(msg);
			result.getValidity().put(EKeyValidity.VALID, process.encRequiredAddresses);
			process.encResult = result;
			return;
		}
		final Set<Address> combinedAddresses = new HashSet<>(process.encRequiredAddresses);
		combinedAddresses.addAll(process.encOptionalAddresses);
		result = this.config.getEncryptionService().encrypt(msg, cryptography, combinedAddresses);
		process.encResult = result;
		LOG.debug("Encryption result for message with ID \"{}\": {}", process.msgId, result);
		// On failure, primaryMsg is first restored from the snapshot and then gets the error
		// header, so the header is never written into a half-processed message.
		if (result.getException() != null) {
			overwrite(process.safeMsg, msg);
			try {
				MessageUtil.setHeader(msg, ENCRYPTION_ERROR_HEADER, "Could not encrypt message. Error message: {0}", result.getException().getMessage());
			} catch (final MessagingException e) {
				LOG.info("Could not set encryption error header in message with ID \"{}\". Error message: {}", process.msgId, e.getMessage());
				LOG.debug("Failed to set encryption error header.", e);
			}
		} else if (result.getMessage() != msg) {
			overwrite(result.getMessage(), msg);
		}
	}

	private void sign(final CryptoData process, final ECryptographyType cryptography) {
		final MimeMessage msg = process.primaryMsg;
		final SigningResult result;
		// Without a signing service the message stays unsigned but counts as signed successfully.
		if (this.config.getSigningService() == null) {
			result = new SigningResult();
			result.setMessage(msg);
			result.setValidity(EKeyValidity.VALID);
			process.signResult = result;
			return;
		}
		result = this.config.getSigningService().sign(msg, cryptography);
		process.signResult = result;
		LOG.debug("Signing result for message with ID \"{}\": {}", process.msgId, result);
		if (result.getException() != null) {
			overwrite(process.safeMsg, msg);
			try {
				MessageUtil.setHeader(msg, SIGNING_ERROR_HEADER, "Could not sign message. Error message: {0}", result.getException().getMessage());
			} catch (final MessagingException e) {
				LOG.info("Could not set signing error header in message with ID \"{}\". Error message: {}", process.msgId, e.getMessage());
				LOG.debug("Failed to set signing error header.", e);
			}
		} else if (result.getMessage() != msg) {
			overwrite(result.getMessage(), msg);
		}
	}

	private CryptoData handleWithFallback(final CryptoData process, final Consumer<CryptoData> preferred, final Consumer<CryptoData> fallback) {
		// Shallow copy: collections, sender and behaviours are shared. Only primaryMsg is replaced
		// by a real copy, because the preferred attempt rewrites process.primaryMsg in place and
		// the fallback must start from the untouched content.
		final CryptoData fallbackData = new CryptoData(process);
		try {
			fallbackData.primaryMsg = MessageUtil.copyMsg(process.primaryMsg);
		} catch (final Exception e) {
			// Without an independent copy the fallback cannot run, so only the preferred
			// cryptography is tried.
			LOG.info("Could not create copy of message with ID \"{}\". Cannot try fallback option. Error message: {}", process.msgId, e.getMessage());
			LOG.debug("Failed to create copy message.", e);
			preferred.accept(process);
			return process;
		}

		preferred.accept(process);
		// Both steps succeeded, so the fallback is never run and its copy is discarded.
		if (process.signResult.isSuccess() && process.encResult.isSuccess()) {
			return process;
		}

		fallback.accept(fallbackData);

		// Counts successful steps per attempt, from 0 to 2. A tie keeps the preferred attempt. For
		// example, preferred signing succeeds and encryption fails, giving 1; fallback encryption
		// succeeds and signing fails, also giving 1; the preferred result is returned.
		final int preferredSuccess = (process.encResult.isSuccess() ? 1 : 0) + (process.signResult.isSuccess() ? 1 : 0);
		final int fallbackSuccess = (fallbackData.encResult.isSuccess() ? 1 : 0) + (fallbackData.signResult.isSuccess() ? 1 : 0);
		return (preferredSuccess >= fallbackSuccess) ? process : fallbackData;
	}

	private HandleResult map(final CryptoData process) {
		final List<Map<String, Object>> mapped = new ArrayList<>(8);
		final EncryptionResult encResult = process.encResult;
		// Exactly one validity group means all addresses share one outcome and one message.
		// Several groups split the recipients: VALID addresses get the encrypted primaryMsg, and
		// all others share one failure entry built on safeMsg.
		if (encResult.getValidity().size() == 1) {
			// Can be only 1 message
			final Entry<EKeyValidity, Collection<Address>> entry = encResult.getValidity().entrySet().iterator().next();
			final EResult outcome = (entry.getKey() == EKeyValidity.VALID) ? EResult.SUCCESS : EResult.FAILURE;
			final Map<String, Object> singleResult = new HashMap<>();
			mapped.add(singleResult);
			singleResult.put("message", process.primaryMsg);
			singleResult.put(CRYPTOGRAPHY_RESULT_KEY, encResult.getCryptography());
			singleResult.put("outcome", outcome);
			singleResult.put("processingBehaviour", (outcome == EResult.SUCCESS) ? EProcessingBehaviour.CONTINUE : process.processingBehaviourOnFailure);
			singleResult.put(ADDRESSES_RESULT_KEY, entry.getValue());
		} else {
			// Multiple messages
			final Map<String, Object> failedResult = new HashMap<>();
			mapped.add(failedResult);
			failedResult.put("message", process.safeMsg);
			failedResult.put(CRYPTOGRAPHY_RESULT_KEY, encResult.getCryptography());
			failedResult.put("outcome", EResult.FAILURE);
			failedResult.put("processingBehaviour", process.processingBehaviourOnFailure);
			for (final Entry<EKeyValidity, Collection<Address>> entry : encResult.getValidity().entrySet()) {
				if (entry.getKey() == EKeyValidity.VALID) {
					// Message successfully encrypted
					final Map<String, Object> validResult = new HashMap<>();
					mapped.add(validResult);
					validResult.put("message", process.primaryMsg);
					validResult.put(CRYPTOGRAPHY_RESULT_KEY, encResult.getCryptography());
					validResult.put("outcome", EResult.SUCCESS);
					validResult.put("processingBehaviour", EProcessingBehaviour.CONTINUE);
					validResult.put(ADDRESSES_RESULT_KEY, entry.getValue());
				} else {
					// Message could not be encrypted
					failedResult.merge(ADDRESSES_RESULT_KEY, entry.getValue(), (c1, c2) -> {
						final Set<Address> combined = new HashSet<>((Collection<Address>)c1);
						combined.addAll((Collection<Address>)c2);
						return combined;
					});
				}
			}
			final Collection<Address> failedAddresses = (Collection<Address>)failedResult.get(ADDRESSES_RESULT_KEY);
			// Check for optional addresses for which message could not be encrypted
			final Collection<Address> failedOptionalAddresses = CollectionUtils.intersection(failedAddresses, process.encOptionalAddresses);
			if (!failedOptionalAddresses.isEmpty()) {
				failedAddresses.removeAll(failedOptionalAddresses);
				// Every failed address was optional, so the failure entry itself is reused and
				// only its behaviour changes.
				if (failedAddresses.isEmpty()) {
					// Reuse the entire message
					failedAddresses.addAll(failedOptionalAddresses);
					failedResult.put("processingBehaviour", EProcessingBehaviour.IGNORE);
				} else {
					// Create a new message for handling failure of optional addresses
					final Map<String, Object> optionalResult = new HashMap<>();
					mapped.add(optionalResult);
					optionalResult.put("message", failedResult.get("message"));
					optionalResult.put(CRYPTOGRAPHY_RESULT_KEY, encResult.getCryptography());
					optionalResult.put("outcome", EResult.FAILURE);
					optionalResult.put("processingBehaviour", EProcessingBehaviour.IGNORE);
					optionalResult.put(ADDRESSES_RESULT_KEY, new HashSet<>(failedOptionalAddresses));
				}
			}
		}
		// Delivery plugin handles plugin-eligible failed addresses; fallback handles the rest.
		final EPluginDeliveryOutcome pluginOutcome = handlePluginDelivery(mapped, encResult, process.encRequiredAddresses, process.safeMsg, process.sender);
		if (pluginOutcome == EPluginDeliveryOutcome.HARD_ABORT) {
			// Non-recoverable plugin failure: no message must be sent.
			// Set ABORT on all unsuccessful entries.
			for (final Map<String, Object> map : mapped) {
				if (map.get("outcome") != EResult.SUCCESS) {
					map.put("processingBehaviour", EProcessingBehaviour.ABORT);
				}
			}
		}
		// Only failures that would still be sent (FAILURE with CONTINUE) get the notification
		// body, which is built at most once per call. Each entry gets its own copy because several
		// entries may share one message instance. copy() returns that same instance when copying
		// fails.
		if (process.failureBehaviour == EProtectionFailureBehaviour.NOTIFY) {
			String htmlBody = null;
			for (final Map<String, Object> map : mapped) {
				if ((map.get("outcome") == EResult.FAILURE) && (map.get("processingBehaviour") == EProcessingBehaviour.CONTINUE)) {
					// Overwrite message to notify recipient
					if (htmlBody == null) {
						htmlBody = getNotifyHtmlBody();
					}
					final MimeMessage msg = copy((MimeMessage)map.get("message"));
					try {
						msg.setText(htmlBody, "UTF-8", "html");
						msg.saveChanges();
					} catch (final MessagingException e) {
						LOG.warn("Could not failure notification report to message with ID: {}", process.msgId);
						LOG.debug("Error setting failure notification report message with ID \"" + process.msgId + "\".", e);
					}
					map.put("message", msg);
				}
			}
		}
		return new HandleResult(mapped);
	}

	/**
	 * Calls the secure delivery plugin for required addresses whose key was not found or is invalid and applies
	 * its outcome to the result map. If no plugin is registered, {@link EPluginDeliveryOutcome#CONTINUE} is returned.
	 */
	private EPluginDeliveryOutcome handlePluginDelivery(final List<Map<String, Object>> mapped,
					final EncryptionResult encResult, final Collection<Address> requiredAddresses,
					final MimeMessage msg, final Address sender) {

		final ISecureDeliveryPlugin plugin = this.config.getSecureDeliveryPlugin();
		if (plugin == null) {
			return EPluginDeliveryOutcome.CONTINUE;
		}

		// Plugin-eligible: required addresses with NOT_FOUND or INVALID keys.
		final Collection<Address> pluginAddresses = new ArrayList<>(
						encResult.getValidity().getOrDefault(EKeyValidity.NOT_FOUND, Collections.emptyList()));
		pluginAddresses.addAll(encResult.getValidity().getOrDefault(EKeyValidity.INVALID, Collections.emptyList()));
		// Only required addresses go to the plugin; optional addresses whose key is missing or
		// invalid are never handed over.
		pluginAddresses.retainAll(requiredAddresses);
		if (pluginAddresses.isEmpty()) {
			return EPluginDeliveryOutcome.CONTINUE;
		}

		final DeliveryResult deliveryResult =
						callDeliveryPlugin(plugin, msg, pluginAddresses, sender, encResult.getCryptography());

		if (deliveryResult.isDone()) {
			// The plugin handled these addresses; mark unsuccessful entries as ignored.
			LOG.info("Delivery plugin handled plugin-eligible recipients successfully.");
			return markHandledAddresses(mapped);
		}

		// Only TIMEOUT and REJECTED are recoverable. INTERRUPTED, EXCEPTION and any other error id
		// lead to HARD_ABORT.
		if ("TIMEOUT".equals(deliveryResult.getErrorId()) || "REJECTED".equals(deliveryResult.getErrorId())) {
			// Recoverable: proceed as if no plugin were installed.
			LOG.warn("Delivery plugin {}: {}. Falling back to no-plugin behavior for plugin-eligible recipients.",
							deliveryResult.getErrorId(), deliveryResult.getErrorMessage());
			return EPluginDeliveryOutcome.FALLBACK;
		}

		// Non-recoverable plugin failure: nothing must be sent. HARD_ABORT sets ABORT on all unsuccessful
		// entries in map().
		LOG.error("Delivery plugin failed: {} - {}. Hard abort - no messages will be sent.",
						deliveryResult.getErrorId(), deliveryResult.getErrorMessage());
		return EPluginDeliveryOutcome.HARD_ABORT;
	}

	private DeliveryResult callDeliveryPlugin(
					final ISecureDeliveryPlugin plugin,
					final MimeMessage msg, final Collection<Address> pluginAddresses,
					final Address sender, final ECryptographyType cryptography) {

		LOG.debug("Calling delivery plugin for {} plugin-eligible recipient(s).", pluginAddresses.size());

		final SenderKey senderKey = resolveSenderKey(sender, cryptography);
		// The plugin gets its own copy so it cannot alter the safe message that the failure
		// entries still reference.
		final MimeMessage msgCopy = copy(msg);

		// Translate the cryptographic usage to the plugin's ECryptoMethod.
		final ECryptoMethod cryptoMethod =
						toCryptoMethod(this.config.getCryptographicUsage());

		final DeliveryRequest request =
						new DeliveryRequest(
										msgCopy, new ArrayList<>(pluginAddresses), sender, senderKey, cryptoMethod);

		final Callable<DeliveryResult> task =
						() -> plugin.deliver(request);
		Future<DeliveryResult> future = null;
		try {
			future = PLUGIN_EXECUTOR.submit(task);
			// Blocks the handling thread for at most the configured timeout in milliseconds.
			return future.get(this.config.getDeliveryPluginTimeoutMs(), TimeUnit.MILLISECONDS);
		} catch (final RejectedExecutionException e) {
			// The executor is saturated and AbortPolicy rejected the submission; treated like a timeout.
			LOG.warn("Delivery plugin rejected - executor saturated.");
			return DeliveryResult
							.failure("REJECTED", "Plugin executor saturated.");
		} catch (final TimeoutException e) {
			// future is set here because a TimeoutException can only come from get(). cancel(true)
			// interrupts the worker thread, but a plugin that ignores interrupts keeps its pool
			// slot until it returns.
			future.cancel(true);
			LOG.warn("Delivery plugin timed out after {}ms.", this.config.getDeliveryPluginTimeoutMs());
			return DeliveryResult.failure(
							"TIMEOUT", "Plugin timed out after " + this.config.getDeliveryPluginTimeoutMs() + "ms.");
		} catch (final InterruptedException e) {
			// Restore the interrupt flag and report as INTERRUPTED failure.
			Thread.currentThread().interrupt();
			LOG.warn("Delivery plugin interrupted.");
			return DeliveryResult.failure(
							"INTERRUPTED", "Thread interrupted.");
		} catch (final ExecutionException e) {
			// Plugin threw an exception - unwrap and log.
			final Throwable cause = e.getCause() != null ? e.getCause() : e;
			LOG.warn("Delivery plugin failed: {}", cause.getMessage(), cause);
			return DeliveryResult.failure("EXCEPTION", cause.getMessage());
		} catch (final Exception e) {
			// Anything else (e.g. unexpected RuntimeException from submit): treat as plugin error.
			LOG.warn("Delivery plugin threw unexpected exception: {}", e.getMessage(), e);
			return DeliveryResult.failure("EXCEPTION", e.getMessage());
		}
	}

	/** Resolves the sender's public key for the plugin contract. Returns {@code null} if unavailable. */
	private SenderKey resolveSenderKey(final Address sender, final ECryptographyType cryptography) {
		// No sender key is offered when there is no sender or key service, or when the
		// cryptography is NONE.
		if ((sender == null) || (this.config.getKeyService() == null) || (cryptography == ECryptographyType.NONE)) {
			return null;
		}
		try {
			final byte[] keyData = (cryptography == ECryptographyType.PGP) ?
							getValidEncodedKey(sender, PgpEncryptionKey.class) : getValidEncodedKey(sender, SmimeEncryptionKey.class);
			final ECryptoMethod format =
							(cryptography == ECryptographyType.PGP) ? ECryptoMethod.PGP
											: ECryptoMethod.SMIME;
			return (keyData != null) ?
							new SenderKey(keyData, format) : null;
		} catch (final Exception e) {
			LOG.debug("Could not resolve sender key for '{}': {}", sender, e.getMessage());
			return null;
		}
	}

	private <T extends ICryptographyKey<?>> byte[] getValidEncodedKey(final Address sender, final Class<T> keyClass) throws Exception {
		final T key = this.config.getKeyService().getKey(sender.toString(), keyClass);
		// Keys that are not VALID are never encoded; the result is null and no SenderKey is built.
		if (key.getKeyValidity() == EKeyValidity.VALID) {
			if (keyClass == PgpEncryptionKey.class) {
				return ((PgpEncryptionKey)key).getKeyRing().getEncoded();
			} else if (keyClass == SmimeEncryptionKey.class) {
				return ((SmimeEncryptionKey)key).getKey().getEncoded();
			}
		}
		return null;
	}

	/**
	 * Translates the {@link ECryptographyUsage} to the plugin-facing {@link ECryptoMethod}.
	 */
	private static ECryptoMethod toCryptoMethod(
					final ECryptographyUsage usage) {
		// Switch expression over the enum without a default: a new usage constant makes this fail
		// to compile until it is mapped.
		return switch (usage) {
			case SMIME_ONLY -> ECryptoMethod.SMIME;
			case PGP_ONLY -> ECryptoMethod.PGP;
			case SMIME_PREFERRED -> ECryptoMethod.SMIME_PREFERRED;
			case PGP_PREFERRED -> ECryptoMethod.PGP_PREFERRED;
		};
	}

	/**
	 * Stamps all unsuccessful entries as IGNORE. Returns ALL_HANDLED if there is no successful entry, CONTINUE otherwise.
	 */
	private EPluginDeliveryOutcome markHandledAddresses(final List<Map<String, Object>> mapped) {
		// ALL_HANDLED only when no entry succeeded. Every unsuccessful entry, including
		// optional-address failures, becomes IGNORE either way.
		EPluginDeliveryOutcome outcome = EPluginDeliveryOutcome.ALL_HANDLED;
		for (final Map<String, Object> map : mapped) {
			if (map.get("outcome") == EResult.SUCCESS) {
				outcome = EPluginDeliveryOutcome.CONTINUE;
			} else {
				map.put("processingBehaviour", EProcessingBehaviour.IGNORE);
			}
		}
		return outcome;
	}

	private String getNotifyHtmlBody() {
		// The configured text is inserted without escaping, so it may contain HTML markup.
		return "<!DOCTYPE html><html><body>" + getConfig().getFailureNotifyText() + "</body></html>";
	}

	/**
	 * Copy failures are only logged, and the same instance comes back, so callers cannot rely on
	 * getting an independent object.
	 */
	private MimeMessage copy(final MimeMessage msg) {
		try {
			return MessageUtil.copyMsg(msg);
		} catch (final Exception e) {
			final String msgId = MessageUtil.getMessageId(msg);
			LOG.warn("Could not create copy of message with ID: {}", msgId);
			LOG.debug("Error creating copy of message with ID \"" + msgId + "\".", e);
			return msg;
		}
	}

	/**
	 * Failures are only logged; destination may keep its previous content.
	 */
	private void overwrite(final MimeMessage source, final MimeMessage destination) {
		try {
			MessageUtil.overwriteMsg(source, destination);
		} catch (final Exception e) {
			final String msgId = MessageUtil.getMessageId(destination);
			LOG.warn("Could not overwrite message with ID: {}", msgId);
			LOG.debug("Error overwriting message with ID \"" + msgId + "\".", e);
		}
	}

	private Map<String, Object> createResult(final MimeMessage msg, final ECryptographyType cryptography, final EResult outcome,
					final EProcessingBehaviour processing, final Collection<Address> addresses) {
		final Map<String, Object> result = new HashMap<>();
		result.put("message", msg);
		result.put(CRYPTOGRAPHY_RESULT_KEY, cryptography);
		result.put("outcome", outcome);
		result.put("processingBehaviour", processing);
		result.put(ADDRESSES_RESULT_KEY, addresses);
		return result;
	}

	/**
	 * @return the configuration class of this instance.
	 */
	public OutgoingMailHandlerConfiguration getConfig() {
		return config;
	}
}
