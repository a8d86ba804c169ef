package net.brilara.uptrust.service.authresult;

import jakarta.mail.internet.MimeMessage;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.brilara.uptrust.service.EResult;

import org.apache.commons.lang3.StringUtils;

/**
 * The interface describing SPF verification
 */
public interface ISpfService extends IAuthResultService {
  /**
   * Possible values for SPF verification result.
   */
  public enum ESpfVerification {
    NONE("none"), //
    PASS("pass"), //
    FAILURE("fail"), //
    SOFT_FAILURE("softfail"), //
    NEUTRAL("neutral"), //
    TEMPORARY_ERROR("temperror"), //
    PERMANENT_ERROR("permerror"),//
    ;

    private final String headerValue;

    private ESpfVerification(final String headerValue) {
      this.headerValue = headerValue;
    }

    public String getHeaderValue() {
      return headerValue;
    }

    public static final ESpfVerification fromHeaderValue(final String headerValue) {
      // Null input maps to NONE, and matching ignores case via Locale.ROOT, as in the DKIM enum.
      return switch(StringUtils.lowerCase(headerValue, Locale.ROOT)) {
        case null -> ESpfVerification.NONE;
        case "pass" -> ESpfVerification.PASS;
        case "fail" -> ESpfVerification.FAILURE;
        case "softfail" -> ESpfVerification.SOFT_FAILURE;
        case "neutral" -> ESpfVerification.NEUTRAL;
        case "temperror" -> ESpfVerification.TEMPORARY_ERROR;
        case "permerror" -> ESpfVerification.PERMANENT_ERROR;
        case "none" -> ESpfVerification.NONE;
        // The input is not trimmed, so padded, empty or unknown values throw here.
        default -> throw new IllegalArgumentException("\"" + headerValue + "\" is not a valid header value.");
      };
    }
  }

  /**
   * The result of a SPF verification.
   */
  public static class SpfVerificationResult extends IAuthResultService.AuthResultResult {
    private String email;
    private String remoteAddr;
    private String remoteHost;
    // Remark: Only immutable objects may be returned.
    private ESpfVerification verification = ESpfVerification.NONE;
    private Optional<String> explanation = Optional.empty();
    private String headerName;
    /**
     * These hold a header name and value for the result. They are separate from
     * ESpfVerification.getHeaderValue(), which returns the token of a constant.
     */
    private String headerValue;

    /**
     * @return the email
     */
    public String getEmail() {
      return email;
    }

    /**
     * @param email the email
     */
    public void setEmail(final String email) {
      this.email = email;
    }

    /**
     * @return the remote address
     */
    public String getRemoteAddr() {
      return remoteAddr;
    }

    /**
     * @param remoteAddr the remote address
     */
    public void setRemoteAddr(final String remoteAddr) {
      this.remoteAddr = remoteAddr;
    }

    /**
     * @return the remote host
     */
    public String getRemoteHost() {
      return remoteHost;
    }

    /**
     * @param remoteHost the remote host
     */
    public void setRemoteHost(final String remoteHost) {
      this.remoteHost = remoteHost;
    }

    /**
     * @return the result of the verification
     */
    public ESpfVerification getVerification() {
      return verification;
    }

    /**
     * @param verification the result of the verification
     */
    public void setVerification(final ESpfVerification verification) {
      this.verification = verification;
    }

    /**
     * @return the explanation
     */
    public Optional<String> getExplanation() {
      return explanation;
    }

    /**
     * @param explanation the explanation
     */
    public void setExplanation(final String explanation) {
      // A blank explanation becomes Optional.empty(). Any other explanation is stored stripped of
      // surrounding whitespace.
      this.explanation = Optional.ofNullable(StringUtils.stripToNull(explanation));
    }

    /**
     * @return the header name
     */
    public String getHeaderName() {
      return headerName;
    }

    /**
     * @param headerName the header name
     */
    public void setHeaderName(final String headerName) {
      this.headerName = headerName;
    }

    /**
     * @return the header value
     */
    public String getHeaderValue() {
      return headerValue;
    }

    /**
     * @param headerValue the header value
     */
    public void setHeaderValue(final String headerValue) {
      this.headerValue = headerValue;
    }

    @Override
    public EResult getResult() {
      // A failure from the base result wins over any SPF value.
      if(super.getResult() == EResult.FAILURE) {
        return EResult.FAILURE;
      }
      // SOFT_FAILURE counts as a failure, while NEUTRAL gives no verdict and maps to UNDEFINED
      // like NONE. The switch has no default branch, so a new constant must be mapped here before
      // the code compiles.
      return switch(getVerification()) {
        case NONE -> EResult.UNDEFINED;
        case PASS -> EResult.SUCCESS;
        case FAILURE -> EResult.FAILURE;
        case SOFT_FAILURE -> EResult.FAILURE;
        case NEUTRAL -> EResult.UNDEFINED;
        case TEMPORARY_ERROR -> EResult.FAILURE;
        case PERMANENT_ERROR -> EResult.FAILURE;
      };
    }

    @Override
    protected Map<String, Object> getStringHelper() {
      // The map from the base class is extended. The remote address and host are logged under the
      // shortened keys "rmtAddr" and "rmtHost".
      final Map<String, Object> map = super.getStringHelper();
      map.put("verification", getVerification());
      map.put("email", getEmail());
      map.put("rmtAddr", getRemoteAddr());
      map.put("rmtHost", getRemoteHost());
      map.put("explanation", getExplanation());
      map.put("headerName", getHeaderName());
      map.put("headerValue", getHeaderValue());
      return map;
    }
  }

  /**
   * Verify a {@link MimeMessage}
   *
   * @param mimeMessage the mime message
   * @param remoteAddr the remote addr
   * @param remoteHost the remote host
   * @param email the email
   * @return the result
   */
  public SpfVerificationResult verify(final MimeMessage mimeMessage, final String remoteAddr, final String remoteHost, final String email);
}
