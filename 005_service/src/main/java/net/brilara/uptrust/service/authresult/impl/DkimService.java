/*
 * Verifies a MIME message's DKIM signatures with jDKIM's DKIMVerifier and records the outcome in a
 * DkimVerificationResult. The public verify fills in the message and host name. The private verify
 * sets the domain, verification, selector and timestamp. When the configuration asks for headers,
 * an Authentication-Results entry is written through the base class and the DKIM-Signature headers
 * may be removed. A pass needs a signature whose identity domain equals the From domain; on
 * library failures the selector and timestamp are parsed from the raw DKIM-Signature header
 * instead.
 */
package net.brilara.uptrust.service.authresult.impl;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import net.brilara.cryptography.util.MessageUtil;
import net.brilara.uptrust.service.authresult.IDkimService;
import net.brilara.uptrust.service.authresult.config.DkimServiceConfiguration;

import org.apache.james.jdkim.api.SignatureRecord;
import org.apache.james.jdkim.exceptions.CompositeFailException;
import org.apache.james.jdkim.exceptions.FailException;
import org.apache.james.jdkim.exceptions.PermFailException;
import org.apache.james.jdkim.exceptions.TempFailException;
import org.apache.james.jdkim.mailets.DKIMVerifier;

/**
 * The DKIM service using the {@link DKIMVerifier} of the jDKIM library.
 */
public class DkimService extends AAuthResultService implements IDkimService {
  /** The name of the DKIM header to always have it available. */
  private static final String DKIM_SIG_HEADER_NAME = "DKIM-Signature";

  /** The config of the service. */
  private final DkimServiceConfiguration config;

  /** The DKIM verification implementation. */
  private final DKIMVerifier verifier;

  /**
   * Public constructor.
   *
   * @param config the configuration
   */
  public DkimService(final DkimServiceConfiguration config) {
    this.config = config;
    // The field is assigned first but only dereferenced below, so a null configuration ends here
    // with IllegalArgumentException rather than a NullPointerException from getRetriever.
    if (config == null) {
      throw new IllegalArgumentException("Configuration must not be null.");
    }
    this.verifier = new DKIMVerifier(config.getRetriever());
  }

  @Override
  public DkimVerificationResult verify(final MimeMessage msg) {
    final DkimVerificationResult result = new DkimVerificationResult();
    // A null message is reported through the result instead of being thrown: no verification runs
    // and no header is touched.
    if (msg == null) {
      result.setException(new NullPointerException("Message must not be null."));
      return result;
    }

    result.setMessage(msg);
    result.setHostName(this.config.getHostName());

    // Verification must come first, because the header built below reads domain, selector and fail
    // reason from the result. Its fallback also parses DKIM-Signature headers, which
    // removeOrgDkimHeader may delete afterwards.
    verify(result);

    if (this.config.isInsertHeader()) {
      addAuthResultHeader(result);
      removeOrgDkimHeader(result);
    }

    return result;
  }

  /**
   * Every path that completes here sets a verification value, which the switch in
   * addAuthResultHeader depends on.
   */
  private void verify(final DkimVerificationResult result) {
    // Figure out FROM header:
    final Optional<String> fromEmail = MessageUtil.getFromEmail(result.getMessage());
    // Without a From address there is no domain to match signatures against, so this is a
    // permanent error and the library is never called.
    if (fromEmail.isEmpty()) {
      this.log.debug("No FROM header found in message with ID \"{}\".", result.getMessageId());
      result.setVerification(EDkimVerification.PERMANENT_ERROR);
      result.setFailReason("No FROM header found in message.");
      return;
    }
    result.setDomain(identityToDomain(fromEmail.get()));

    try {
      final List<SignatureRecord> records = this.verifier.verify(result.getMessage(), false);
      if (records == null || records.isEmpty()) {
        this.log.debug("No DKIM record found in message with ID \"{}\".", result.getMessageId());
        result.setVerification(EDkimVerification.NONE);
        return;
      }

      // Find signature record for given FROM domain:
      final Optional<SignatureRecord> matchingRecord =
          records
              .stream()
              .filter(rec -> result.getDomain().equalsIgnoreCase(identityToDomain(rec.getIdentity().toString())))
              .findAny();
      // The filter compares the domain after the last '@' of each signature identity with the From
      // domain, ignoring case. With several matches, findAny lets any one of them supply the
      // selector and timestamp. Signatures only for other domains count as a permanent error.
      if (matchingRecord.isEmpty()) {
        this.log.debug(
            "No matching DKIM header for domain \"{}\" found in message with ID \"{}\".",
            result.getDomain(),
            result.getMessageId());
        result.setVerification(EDkimVerification.PERMANENT_ERROR);
        result.setFailReason("No DKIM header found for domain: " + result.getDomain());
        return;
      }

      final SignatureRecord sigRecord = matchingRecord.get();
      result.setSelector(sigRecord.getSelector().toString());
      // The signature timestamp is in epoch seconds; an absent t tag leaves it null.
      result.setTimestamp(sigRecord.getSignatureTimestamp() == null ? null : Instant.ofEpochSecond(sigRecord.getSignatureTimestamp().longValue()));
      result.setVerification(EDkimVerification.PASS);

      this.log.debug("DKIM record result: {}", result);
    } catch (final FailException e) {
      checkFailException(e, result);
    } catch (final Exception e) {
      this.log.info(
          "Exception during verification of DKIM in message with ID \"{}\": {}",
          result.getMessageId(),
          e.getMessage());
      this.log.debug("DKIM exception.", e);
      result.setException(e);
      result.setFailReason(e.getMessage());
      result.setVerification(EDkimVerification.PERMANENT_ERROR);

      // Extract selector from original DKIM header:
      extractDkimHeaderInfo(result);
    }
  }

  /*
   * Add the result as Authentication-Results header:
   * Authentication-Results: mx.example.org; dkim=pass;
   * header.d=example.org; header.s=default
   */
  private void addAuthResultHeader(final DkimVerificationResult result) {
    // Temporary and permanent errors both collapse to FAILURE in the header. Being an exhaustive
    // switch expression, this will not compile after a constant is added to EDkimVerification
    // until that constant gets a case.
    final EDkimVerification verification =
        switch (result.getVerification()) {
          case NONE -> EDkimVerification.NONE;
          case FAILURE, PERMANENT_ERROR, TEMPORARY_ERROR -> EDkimVerification.FAILURE;
          case PASS -> EDkimVerification.PASS;
        };

    final StringBuilder builder = new StringBuilder(256);
    builder.append("dkim=");
    builder.append(verification.getHeaderValue());
    // Only the failure paths set a reason, so a pass reads e.g. dkim=pass; header.d=example.org;
    // header.s=sel1.
    result.getFailReason().ifPresent(r -> {
      builder.append("; reason=");
      builder.append(r);
    });
    builder.append("; header.d=");
    builder.append(result.getDomain());
    builder.append("; header.s=");
    builder.append(result.getSelector());

    try {
      // The base method puts this entry first among the Authentication-Results headers; a failure
      // is logged and stored on the result, never thrown.
      addAuthResultHeader(result.getMessage(), result.getHostName(), builder.toString());
    } catch (final Exception e) {
      this.log.info(
          "Could not set DKIM auth result header in message with ID \"{}\" because: {}",
          result.getMessageId(),
          e.getMessage());
      this.log.debug("DKIM exception.", e);
      result.setException(e);
    }
  }

  private void removeOrgDkimHeader(final DkimVerificationResult result) {
    // Remove original DKIM header:
    if (this.config.isRemoveOriginalDkimHeader()) {
      try {
        // MimeMessage.removeHeader drops every DKIM-Signature header, not only the one that
        // matched.
        result.getMessage().removeHeader(DKIM_SIG_HEADER_NAME);
      } catch (final Exception e) {
        this.log.info(
            "Could not remove original DKIM header from message with ID \"{}\" because: {}",
            result.getMessageId(),
            e.getMessage());
        this.log.debug("DKIM exception.", e);
        result.setException(e);
      }
    }
  }

  /** Check the {@link FailException} and set the error code accordingly. */
  private void checkFailException(final FailException e, final DkimVerificationResult result) {
    this.log.info(
        "Verification of DKIM in message with ID \"{}\" failed because: {}",
        MessageUtil.getMessageId(result.getMessage()),
        e.getMessage());
    result.setFailReason(e.getMessage());
    result.setVerification(checkFailException(e));

    // Extract selector from original DKIM header:
    extractDkimHeaderInfo(result);
  }

  /** Check the {@link FailException}. */
  private EDkimVerification checkFailException(final FailException e) {
    // The first matching type wins; any other FailException subtype maps to NONE with a warning.
    if (e instanceof TempFailException) {
      return EDkimVerification.TEMPORARY_ERROR;
    }

    if (e instanceof PermFailException) {
      return EDkimVerification.PERMANENT_ERROR;
    }

    if (e instanceof final CompositeFailException cfe) {
      // Each nested exception is mapped recursively, and the greatest by EDkimVerification
      // declaration order wins; an empty composite gives NONE.
      return cfe.getExceptions().stream().map(this::checkFailException).max(Enum::compareTo)
          .orElse(EDkimVerification.NONE);
    }

    this.log.warn("Found unknown class to check for DKIM failure: {}", e.getClass());
    return EDkimVerification.NONE;
  }

  private String identityToDomain(final String identity) {
    final int index = identity.lastIndexOf('@');
    if (index < 0) {
      return identity;
    } else {
      return identity.substring(index + 1);
    }
  }

  /**
   * Fallback for failed verifications, run after the domain is set. It reads the s and t tags from
   * the raw header of that domain so the Authentication-Results entry can still name a selector. A
   * read error or a missing header leaves selector and timestamp as they were.
   */
  private void extractDkimHeaderInfo(final DkimVerificationResult result) {
    final String[] headers;
    try {
      headers = MessageUtil.getHeaders(result.getMessage(), DKIM_SIG_HEADER_NAME);
    } catch (final MessagingException e) {
      this.log.info(
          "Could not get original DKIM header from message with ID \"{}\" because: {}",
          result.getMessageId(),
          e.getMessage());
      this.log.debug("DKIM exception.", e);
      return;
    }

    final String domainInfo = "d=" + result.getDomain();
    String header = null;
    for (final String potentialHeader : headers) {
      // A plain substring test for d=<domain>; the first header containing it is taken.
      if (potentialHeader.contains(domainInfo)) {
        header = potentialHeader;
        break;
      }
    }

    if (header == null) {
      this.log.info(
          "Found no DKIM header for domain {} in message with ID \"{}\".",
          result.getDomain(),
          result.getMessageId());
      return;
    }

    result.setSelector(extractDkimHeaderInfo(header, "s"));
    final String timestamp = extractDkimHeaderInfo(header, "t");
    // The t value is epoch seconds and is parsed as a long exactly as extracted, without trimming.
    result.setTimestamp(timestamp == null ? null : Instant.ofEpochSecond(Long.parseLong(timestamp)));
  }

  /** Extract the value of the given single-letter tag from the DKIM header. */
  private String extractDkimHeaderInfo(final String header, final String infoType) {
    // Returns the text from after the first "tag=" up to the next ';' or the end, untrimmed. The
    // +2 skips letter and '=', so infoType must be one letter. Example: in d=example.org; s=sel1;
    // t=12345, s yields sel1 and t yields 12345.
    final String lookup = infoType + "=";
    final int startIndex = header.indexOf(lookup);
    if (startIndex == -1) {
      return null;
    }

    final int endIndex = header.indexOf(';', startIndex);
    if (endIndex == -1) {
      return header.substring(startIndex + 2);
    }

    return header.substring(startIndex + 2, endIndex);
  }
}
