/*
 * Processes an incoming message in place. It removes encryption and checks signatures through
 * optional services, then decorates the message and writes the changes back. handleMessage first
 * checks the license and the client-protection flag. It then works on an ID-preserving copy and
 * calls dispatch up to ten times, so nested layers are removed one at a time. dispatch, decrypt
 * and validate share one mutable decoration set, which starts as "no cryptography, not encrypted,
 * not signed" and is replaced step by step. decorate hands the final set to the decorator service.
 * Failures are recorded in X-DecryptionError or X-ValidationError headers rather than thrown.
 */
package net.brilara.uptrust.proxy.base.handler.incoming;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.brilara.cryptography.IdPreservingMessage;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.uptrust.proxy.base.handler.IMailHandler;
import net.brilara.uptrust.service.cryptography.IDecryptionService;
import net.brilara.uptrust.service.cryptography.IExtractionService;
import net.brilara.uptrust.service.cryptography.IValidationService;
import net.brilara.uptrust.service.decorator.IDecoratorService;
import net.brilara.uptrust.service.key.IKeyService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingMailHandler implements IMailHandler {
	private static final Logger LOG = LoggerFactory.getLogger(IncomingMailHandler.class);
	
	/**
	 * Headers written into the message itself, so the reason for a failed decryption or validation
	 * travels with it.
	 */
	private static final String DECRYPTION_ERROR_HEADER = "X-DecryptionError";
	private static final String VALIDATION_ERROR_HEADER = "X-ValidationError";
	
	private final IncomingMailHandlerConfiguration config;
	
	/**
	 * The field is assigned before the null check, but the exception still aborts construction, so
	 * no handler is returned with a null configuration.
	 */
	public IncomingMailHandler(final IncomingMailHandlerConfiguration config) {
		this.config = config;
		
		if (config == null) {
			throw new NullPointerException("Configuration must not be null.");
		}
	}
	
	@Override
	public void handleMessage(final MimeMessage msg, final Map<String, Object> context) {
		// The ID is read before any change, so it can be restored at the end.
		final String msgId = MessageUtil.getMessageId(msg);
		LOG.debug("Handling incoming message with ID \"{}\".", msgId);
		LOG.trace("Context for message handling: {}", context);
		
		// Without a valid license the message passes through with no decorations and no headers
		// added.
		if (!config.getLicenseService().isValid()) {
			LOG.error("No valid license configured. Message with ID \"{}\" will not be cryptographically processed.", msgId);
			return;
		}
		
		// When the client handles protection itself, the message is not touched at all.
		if (config.isClientSupportsProtection()) {
			LOG.debug("\"Client Supports Protection\" enabled. Message with ID \"{}\" will not be changed.", msgId);
			return;
		}
		
		MimeMessage workingMsg;
		// Work on an ID-preserving copy. If the copy cannot be built, edits go to the original
		// directly, and the copy-back step below is skipped.
		try {
			workingMsg = new IdPreservingMessage(msg);
		} catch (final MessagingException e) {
			LOG.info("Could not create ID preserving message for message with ID \"{}\". Reason: {}", msgId, e.getMessage());
			LOG.debug("Exception when trying to create ID preserving message.", e);
			workingMsg = msg;
		}
		
		// Mutable set starting with the "nothing found" marks. decrypt and validate remove these
		// marks and add what they find.
		final Set<IDecoratorService.EDecoration> decos = EnumSet.of(IDecoratorService.EDecoration.NO_CRYPTOGRAPHY, IDecoratorService.EDecoration.NOT_ENCRYPTED, IDecoratorService.EDecoration.NOT_SIGNED);
		
		// dispatch returns true only after a successful decryption, so an encrypted-then-signed
		// message takes two passes. The post-increment check allows depth values 0 to 9, which
		// means at most ten dispatch calls.
		int depth = 0;
		while (depth++ < 10 && dispatch(workingMsg, decos));
		
		// Decoration runs once, after all layers are handled, with the accumulated set.
		decorate(workingMsg, decos);
		
		// Commit edits to headers and content before copying, so the message's MIME headers match
		// the edited content.
		try {
			workingMsg.saveChanges();
		} catch (final MessagingException e) {
			LOG.error("Could not save changes to message with ID \"" + msgId + "\".", e);
		}
		
		// The caller keeps only the original reference, so results built in the copy must be
		// written back into it.
		if (workingMsg != msg) {
			try {
				MessageUtil.overwriteMsg(workingMsg, msg);
			} catch (final Exception e) {
				LOG.error("Failed to save cryptographic changes to message with ID \"" + msgId + "\".", e);
			}
		}
		
		// Disallow changing the ID at this point!
		if (msgId.charAt(0) != '!' || msgId.charAt(msgId.length() - 1) != '!') {
			// Reached only when the ID does not both start and end with "!". Such "!"-wrapped IDs
			// are left as processing produced them. Any other ID that changed is set back to the
			// value read at the start.
			if (!msgId.equals(MessageUtil.getMessageId(msg))) {
				try {
					msg.setHeader("Message-ID", msgId);
				} catch (final MessagingException e) {
					LOG.warn("Could not reset message ID for message with sequence number: " + msg.getMessageNumber());
					LOG.debug("Failed to reset message ID.", e);
				}
			}
		}
	}
	
	/**
	 * Decryption takes priority, so an encrypted message is never validated in the same pass.
	 * Returns true only when another pass is needed. With neither service configured, or with a
	 * plain message, it returns false and the loop ends.
	 */
	private boolean dispatch(
			final MimeMessage msg, 
			final Collection<IDecoratorService.EDecoration> decos) {
		// The decryption service is optional and might not be configured
		final IDecryptionService decService = config.getDecryptionService();
		if (decService != null && decService.isEncrypted(msg)) {
			return decrypt(decService, msg, decos);
		}
		
		// The validation service is optional and might not be configured
		final IValidationService valService = config.getValidationService();
		if (valService != null && valService.isSigned(msg)) {
			return validate(valService, msg, decos);
		}
		
		return false;
	}
	
	/**
	 * Replaces the "no cryptography" and "not encrypted" marks with the cryptography type and an
	 * outcome mark, leaving NOT_SIGNED in place. Only success returns true, because the decrypted
	 * body may hold another layer. An exception adds ENCRYPTED_FAILURE and an error header. A
	 * missing key adds ENCRYPTED_UNKNOWN. Any other unsuccessful result is also marked as a
	 * failure.
	 */
	private boolean decrypt(
			final IDecryptionService service,
			final MimeMessage msg, 
			final Collection<IDecoratorService.EDecoration> decos) {
		final IDecryptionService.DecryptionResult result = service.decrypt(msg);
		LOG.info("Decryption result for message with ID \"{}\": {}", result.getMessageId(), result);
		
		decos.remove(IDecoratorService.EDecoration.NO_CRYPTOGRAPHY);
		decos.remove(IDecoratorService.EDecoration.NOT_ENCRYPTED);
		
		decos.add(IDecoratorService.EDecoration.fromCryptography(result.getCryptography()));
		
		if (result.isSuccess()) {
			// The decrypted content may itself be encrypted or signed, so dispatch again
			decos.add(IDecoratorService.EDecoration.ENCRYPTED);
			return true;
		} else if (result.getException() != null) {
			decos.add(IDecoratorService.EDecoration.ENCRYPTED_FAILURE);
			
			try {
				MessageUtil.setHeader(
						msg, 
						IncomingMailHandler.DECRYPTION_ERROR_HEADER, 
						"Could not decrypt message. Error message: {0}", 
						result.getException().getMessage());
			} catch (final MessagingException e) {
				LOG.error("Could not set decryption error header in message with ID \"" + result.getMessageId() + "\". Error message: " + e.getMessage(), e);
			}
			
			return false;
		} else if (result.isDecryptionKeyMissing()) {
			LOG.info("Message with ID \"{}\" could not get decrypted because no matching key for decryption was available.", result.getMessageId());
			decos.add(IDecoratorService.EDecoration.ENCRYPTED_UNKNOWN);
			return false;
		} else {
			LOG.debug("Implementation error. Fix me.");
			decos.add(IDecoratorService.EDecoration.ENCRYPTED_FAILURE);
			return false;
		}
	}
	
	/**
	 * Extraction runs before the validation outcome is known, and its key is stored only if the
	 * signature is accepted. Replaces the "no cryptography" and "not signed" marks. Always returns
	 * false, so a signed layer ends the dispatch loop.
	 */
	private boolean validate(
			final IValidationService service,
			final MimeMessage msg, 
			final Collection<IDecoratorService.EDecoration> decos) {
		final IExtractionService.ExtractionResult extractionResult = extractKey(config.getExtractionService(), msg);
		
		final IValidationService.ValidationResult result = service.validate(msg);
		LOG.info("Validation result for message with ID \"{}\": {}", result.getMessageId(), result);
		
		decos.remove(IDecoratorService.EDecoration.NO_CRYPTOGRAPHY);
		decos.remove(IDecoratorService.EDecoration.NOT_SIGNED);
		
		decos.add(IDecoratorService.EDecoration.fromCryptography(result.getCryptography()));
		
		final boolean useExtractedKey;
		
		if (result.isSuccess()) {
			useExtractedKey = true;
			decos.add(IDecoratorService.EDecoration.SIGNED);
		} else if (result.getException() != null) {
			useExtractedKey = false;
			decos.add(IDecoratorService.EDecoration.SIGNED_FAILURE);
			
			try {
				MessageUtil.setHeader(
						msg, 
						IncomingMailHandler.VALIDATION_ERROR_HEADER, 
						"Could not validate message. Error message: {0}", 
						result.getException().getMessage());
			} catch (final MessagingException e) {
				LOG.error("Could not set validation error header in message with ID \"" + result.getMessageId() + "\". Error message: " + e.getMessage(), e);
			}
		} else if (!config.isCheckTrust()) {
			// With trust checking off, TRUST is dropped from the expected set. The key is kept
			// only if the actual validations equal the rest. For example, expected {SIGNATURE,
			// CAN_VALIDATE, TRUST} and actual {SIGNATURE, CAN_VALIDATE} are equal once TRUST is
			// removed, so the key is stored.
			final EnumSet<EValidationType> toCheck = EnumSet.copyOf(result.getExpectedValidations());
			toCheck.remove(EValidationType.TRUST);
			useExtractedKey = toCheck.equals(result.getActualValidations());
			decos.add(checkValidationResult(result.getActualValidations(), toCheck, msg));
		} else {
			// With trust checking on, an unsuccessful result is judged against all expected
			// checks, and the extracted key is not stored.
			useExtractedKey = false;
			decos.add(checkValidationResult(result.getActualValidations(), result.getExpectedValidations(), msg));
		}
		
		// The key is stored only when validation allows it and extraction itself succeeded.
		if (useExtractedKey && extractionResult.isSuccess()) {
			storeKey(config.getKeyService(), extractionResult);
		}
		
		// No more dispatching necessary
		return false;
	}
	
	/**
	 * Without an extraction service, returns a new default-constructed result, so validate needs
	 * no null check.
	 */
	private IExtractionService.ExtractionResult extractKey(
			final IExtractionService service,
			final MimeMessage msg
	) {
		if (service == null) {
			return new IExtractionService.ExtractionResult();
		}
		
		final IExtractionService.ExtractionResult result = service.extract(msg);
		LOG.info("Extraction result for message with ID \"{}\": {}", result.getMessageId(), result);
		return result;
	}
	
	/**
	 * Stores the extracted key under the sender's e-mail address; with no key service nothing is
	 * stored. Called only after extraction succeeded, which is the only case in which the key is
	 * read.
	 */
	private void storeKey(
			final IKeyService service,
			final IExtractionService.ExtractionResult result
	) {
		if (service == null) {
			return;
		}
		
		final String email = MessageUtil.getEmail(result.getAddress());
		service.setKey(email, result.getKey().get());
	}
	
	/**
	 * Picks one decoration from the expected checks that are missing, testing them in a fixed
	 * order. All present gives SIGNED. Missing CAN_VALIDATE gives SIGNED_UNVERIFIED, missing
	 * SIGNATURE gives SIGNED_MISMATCH, and missing TRUST gives SIGNED_UNVERIFIED; each of these
	 * three also writes a header. Any other gap gives SIGNED_FAILURE. The first match wins: for
	 * example, result {SIGNATURE} checked against {CAN_VALIDATE, SIGNATURE, TRUST} reports an
	 * unknown sender, not missing trust.
	 */
	private IDecoratorService.EDecoration checkValidationResult(
			final Set<EValidationType> result,
			final Set<EValidationType> checkFor,
			final MimeMessage msg) {
		IDecoratorService.EDecoration deco = null;
		String validationErrorHeader = null;
		final String msgId = MessageUtil.getMessageId(msg);
		
		if (result.containsAll(checkFor)) {
			LOG.debug("Message with ID \"{}\" is correctly signed.", msgId);
			deco = IDecoratorService.EDecoration.SIGNED;
		} else if (checkFor.contains(EValidationType.CAN_VALIDATE) && !result.contains(EValidationType.CAN_VALIDATE)) {
			LOG.info("Message with ID \"{}\" has an unknown sender, cannot verify.", msgId);
			validationErrorHeader = "Unknown sender.";
			deco = IDecoratorService.EDecoration.SIGNED_UNVERIFIED;
		} else if (checkFor.contains(EValidationType.SIGNATURE) && !result.contains(EValidationType.SIGNATURE)) {
			LOG.warn("Validity of message with ID \"{}\" could not be verified. Message was probably tampered with.", msgId);
			validationErrorHeader = "Signature wrong.";
			deco = IDecoratorService.EDecoration.SIGNED_MISMATCH;
		} else if (checkFor.contains(EValidationType.TRUST) && !result.contains(EValidationType.TRUST)) {
			LOG.warn("Trust of signer of message with ID \"{}\" could not be verified.", msgId);
			validationErrorHeader = "Untrusted sender.";
			deco = IDecoratorService.EDecoration.SIGNED_UNVERIFIED;
		} else {
			LOG.error("Unknown problem with signature for message with ID \"{}\". Check for: {}. Result: {}", msgId, checkFor, result);
			deco = IDecoratorService.EDecoration.SIGNED_FAILURE;
		}
		
		if (validationErrorHeader != null) {
			try {
				MessageUtil.setHeader(msg, VALIDATION_ERROR_HEADER, validationErrorHeader);
			} catch (final MessagingException e) {
				LOG.error("Could not set header in message with ID \"" + msgId + "\". Error message: " + e.getMessage(), e);
			}
		}
		
		if (deco == null) {
			LOG.warn("Implementation error when determining decorations for message with ID \"{}\". Fix me.", msgId);
			deco = IDecoratorService.EDecoration.SIGNED_FAILURE;
		}
		
		return deco;
	}
	
	/**
	 * Decoration is optional. Without a decorator service the collected set is dropped, and the
	 * message keeps only any error headers already written.
	 */
	private void decorate(
			final MimeMessage msg, 
			final Collection<IDecoratorService.EDecoration> decos) {
		final IDecoratorService decoService = config.getDecoratorService();
		if (decoService != null) {
			final IDecoratorService.DecorationResult result = decoService.decorate(msg, decos);
			LOG.info("Decoration result for message with ID \"{}\": {}", result.getMessageId(), result);
		}
	}
	
	public IncomingMailHandlerConfiguration getConfig() {
		return config;
	}
}
