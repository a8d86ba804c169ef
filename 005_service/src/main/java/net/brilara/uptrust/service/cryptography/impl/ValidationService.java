/*
 * Checks whether a MIME message carries an S/MIME or PGP signature, validates it with the matching
 * validator, and then strips the signature part from the message. Each validator is built from the
 * configuration on first use and then reused by this instance. S/MIME is always tested before PGP,
 * so a message that both validators report as signed is validated as S/MIME only. validate never
 * throws: failures are logged and stored on the returned result. When no step sets them, the
 * cryptography type defaults to NONE and both validation sets default to empty.
 */
package net.brilara.uptrust.service.cryptography.impl;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.EnumSet;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.mail.validate.IMailValidator;
import net.brilara.cryptography.mail.validate.PgpMailValidator;
import net.brilara.cryptography.mail.validate.SmimeMailValidator;
import net.brilara.cryptography.mail.visitor.specific.SignatureRemover;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.uptrust.service.cryptography.IValidationService;
import net.brilara.uptrust.service.cryptography.config.ValidationServiceConfiguration;

public class ValidationService extends CryptographicService<IValidationService.ValidationResult, ValidationServiceConfiguration>
    implements
    IValidationService {
  /**
   * Both validators stay null until first requested through their getters and are then cached for
   * the life of this service.
   */
  private PgpMailValidator pgpValidator;
  private SmimeMailValidator smimeValidator;

  public ValidationService(final ValidationServiceConfiguration config) {
    super(config);
  }

  @Override
  public boolean isSigned(MimeMessage msg) {
    try {
      // Short-circuits, so the PGP check runs only when the S/MIME validator reports no signature.
      return isSmimeSigned(msg) || isPgpSigned(msg);
    } catch (Exception e) {
      getLog().error("Could not check whether message with ID \""
          + MessageUtil.getMessageId(msg) + "\" is signed. Error message: "
          + e.getMessage(), e);
      return false;
    }
  }

  @Override
  public ValidationResult validate(MimeMessage msg) {
    final String msgId = MessageUtil.getMessageId(msg);
    getLog().debug("Validating message with ID \"{}\".", msgId);
    final ValidationResult result = new ValidationResult();
    // The result carries the message so the shared validate helper can read it back from there.
    result.setMessage(msg);
    try {
      // Uses the same S/MIME-then-PGP order as isSigned; an unsigned message skips both branches
      // and leaves the cryptography unset.
      if (isSmimeSigned(msg)) {
        validateSmime(result);
      } else if (isPgpSigned(msg)) {
        validatePgp(result);
      }
    } catch (Exception e) {
      // The exception is kept on the result instead of being thrown, and the defaults below are
      // still filled, so callers get non-null fields even after a failure.
      getLog().error("Could not validate message with ID \"" + msgId + "\". Error message: " + e.getMessage(), e);
      result.setException(e);
    }
    // Example: an unsigned message reaches here with no cryptography and no sets, and leaves with
    // NONE and two empty sets.
    if (result.getCryptography() == null) {
      result.setCryptography(ECryptographyType.NONE);
    }
    if (result.getActualValidations() == null) {
      result.setActualValidations(EnumSet.noneOf(EValidationType.class));
    }
    if (result.getExpectedValidations() == null) {
      result.setExpectedValidations(EnumSet.noneOf(EValidationType.class));
    }
    // Only messages found to be signed have their signature part removed, and the removal alters
    // msg in place; it runs even if validation threw after the type was set.
    if (result.getCryptography() != ECryptographyType.NONE) {
      final SignatureRemover remover = new SignatureRemover();
      try {
        remover.visit(msg);
      } catch (Exception e) {
        // A removal failure is also passed to result.setException, so the result reports an error
        // even when validation itself succeeded.
        getLog().error("Could not remove signature part of message with ID \""
            + msgId + "\". Error message: " + e.getMessage(), e);
        result.setException(e);
      }
    }
    getLog().debug("Validation result for message with ID \"{}\": {}",
                   msgId, result);
    return result;
  }

  private boolean isPgpSigned(MimeMessage msg) throws IOException,
                                               MessagingException {
    return isSigned(msg, getPgpValidator());
  }

  private void validatePgp(ValidationResult result) throws IOException,
                                                    MessagingException {
    validate(result, getPgpValidator(), ECryptographyType.PGP);
  }

  private PgpMailValidator getPgpValidator() {
    if (pgpValidator == null) {
      pgpValidator = createPgpValidator();
    }
    return pgpValidator;
  }

  private PgpMailValidator createPgpValidator() {
    // The configuration is read only here, when the validator is first built for this instance.
    PgpMailValidator validator = new PgpMailValidator(
        getConfig().getSession());
    validator.setProductInfo(getConfig().getProductInfo());
    validator.setCheckInline(getConfig().isPgpCheckInline());
    // The validator calls back into this service to get keys by ID, through the inherited
    // provideKey.
    validator.setValidationKeyRetriever(this::providePgpValidationKey);
    return validator;
  }

  private PgpValidationKey providePgpValidationKey(Long id) {
    // Narrows the generic key lookup to PGP validation keys for the given ID.
    return provideKey(id, PgpValidationKey.class);
  }

  private boolean isSmimeSigned(MimeMessage msg) throws IOException,
                                                 MessagingException {
    return isSigned(msg, getSmimeValidator());
  }

  private void validateSmime(ValidationResult result) throws IOException,
                                                      MessagingException {
    validate(result, getSmimeValidator(), ECryptographyType.SMIME);
  }

  private SmimeMailValidator getSmimeValidator() {
    if (smimeValidator == null) {
      smimeValidator = createSmimeValidator();
    }
    return smimeValidator;
  }

  private SmimeMailValidator createSmimeValidator() {
    // The S/MIME validator takes the configured session and PKIX settings; unlike PGP it gets no
    // inline flag or key callback.
    SmimeMailValidator validator = new SmimeMailValidator(
        getConfig().getSession(), getConfig().getSmimePkix());
    validator.setProductInfo(getConfig().getProductInfo());
    return validator;
  }

  private boolean isSigned(MimeMessage msg,
                           IMailValidator<?> validator) throws IOException,
                                                        MessagingException {
    return validator.isSigned(msg);
  }

  private void validate(final ValidationResult result,
                        final IMailValidator<?> validator,
                        final ECryptographyType cryptography) throws IOException,
                                                              MessagingException {
    // Type and expected set are stored before validating, so if validator.validate throws, the
    // result still names the cryptography found and what was expected, while the actual set later
    // defaults to empty.
    result.setCryptography(cryptography);
    result.setExpectedValidations(validator.getValidationCapability());
    result.setActualValidations(validator.validate(result.getMessage()));
  }
}
