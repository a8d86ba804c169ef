package net.brilara.uptrust.service.authresult;

import jakarta.mail.internet.MimeMessage;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.brilara.uptrust.service.EResult;

import org.apache.commons.lang3.StringUtils;

/**
 * The interface describing DKIM verification
 */
public interface IDkimService extends IAuthResultService {
  /**
   * Possible values for DKIM verification result.
   */
  public enum EDkimVerification {
    NONE("none"), //
    PASS("pass"), //
    FAILURE("fail"), //
    TEMPORARY_ERROR("temperror"), //
    PERMANENT_ERROR("permerror"),//
    ;

    private final String headerValue;

    private EDkimVerification(final String headerValue) {
      this.headerValue = headerValue;
    }

    public String getHeaderValue() {
      return headerValue;
    }

    public static final EDkimVerification fromHeaderValue(final String headerValue) {
      // StringUtils.lowerCase returns null for null input, and the null case maps that to NONE
      // rather than throwing. Lower-casing with Locale.ROOT lets "PASS" or "Pass" match no matter
      // what the default locale is.
      return switch(StringUtils.lowerCase(headerValue, Locale.ROOT)) {
        case null -> EDkimVerification.NONE;
        case "pass" -> EDkimVerification.PASS;
        case "fail" -> EDkimVerification.FAILURE;
        case "temperror" -> EDkimVerification.TEMPORARY_ERROR;
        case "permerror" -> EDkimVerification.PERMANENT_ERROR;
        case "none" -> EDkimVerification.NONE;
        // The input is not trimmed, so " pass", an empty string or any unknown token ends up here
        // and throws.
        default -> throw new IllegalArgumentException("\"" + headerValue + "\" is not a valid header value.");
      };
    }
  }

  /**
   * The result of a DKIM verification.
   */
  public static class DkimVerificationResult extends IAuthResultService.AuthResultResult {
    // Remark: Only immutable objects may be returned.
    private EDkimVerification verification = EDkimVerification.NONE;
    private Optional<String> failReason = Optional.empty();
    private String domain;
    private String selector;
    private Instant timestamp;

    /**
     * @return the result of the verification
     */
    public EDkimVerification getVerification() {
      return verification;
    }

    /**
     * @param verification the result of the verification
     */
    public void setVerification(final EDkimVerification verification) {
      this.verification = verification;
    }

    /**
     * @return the fail reason
     */
    public Optional<String> getFailReason() {
      return failReason;
    }

    /**
     * @param failReason the fail reason
     */
    public void setFailReason(final String failReason) {
      // A null, empty or whitespace-only reason is stored as Optional.empty(). Otherwise it is
      // stored stripped, so " key revoked " becomes "key revoked".
      this.failReason = Optional.ofNullable(StringUtils.stripToNull(failReason));
    }

    /**
     * @return the domain
     */
    public String getDomain() {
      return domain;
    }

    /**
     * @param domain the domain
     */
    public void setDomain(final String domain) {
      this.domain = domain;
    }

    /**
     * @return the selector
     */
    public String getSelector() {
      return selector;
    }

    /**
     * @param selector the selector
     */
    public void setSelector(final String selector) {
      this.selector = selector;
    }

    /**
     * @return the timestamp
     */
    public Instant getTimestamp() {
      return timestamp;
    }

    /**
     * @param timestamp the timestamp
     */
    public void setTimestamp(final Instant timestamp) {
      this.timestamp = timestamp;
    }

    @Override
    public EResult getResult() {
      // A failure reported by the base result overrides the DKIM verification value, even when
      // that value is PASS.
      if(super.getResult() == EResult.FAILURE) {
        return EResult.FAILURE;
      }
      // The switch covers every constant and has no default branch, so adding a constant to
      // EDkimVerification fails to compile until it is mapped here. Temporary and permanent errors
      // count as failures. NONE stays undefined.
      return switch(getVerification()) {
        case NONE -> EResult.UNDEFINED;
        case PASS -> EResult.SUCCESS;
        case FAILURE -> EResult.FAILURE;
        case TEMPORARY_ERROR -> EResult.FAILURE;
        case PERMANENT_ERROR -> EResult.FAILURE;
      };
    }

    @Override
    protected Map<String, Object> getStringHelper() {
      // The entries added here extend the map built by the base class.
      final Map<String, Object> map = super.getStringHelper();
      map.put("verification", getVerification());
      map.put("failReason", getFailReason());
      map.put("domain", getDomain());
      map.put("selector", getSelector());
      map.put("timestamp", getTimestamp());
      return map;
    }
  }

  /**
   * Verify a {@link MimeMessage}
   *
   * @param mimeMessage the mime message
   * @return the result
   */
  public DkimVerificationResult verify(final MimeMessage mimeMessage);
}
