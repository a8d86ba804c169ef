/*
 * Checks SPF for a message's sender with jSPF and records the outcome in an SpfVerificationResult.
 * The SPF checker and its DNS service log through one LoggerAdapter that forwards to this class's
 * SLF4J logger. After the check, and only when the configuration asks for it, the public verify
 * first writes the header jSPF supplies and then an Authentication-Results entry through the base
 * class. Errors from the check or from header writing are stored on the result rather than thrown.
 */
package net.brilara.uptrust.service.authresult.impl;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.util.MessageUtil;
import net.brilara.uptrust.service.authresult.ISpfService;
import net.brilara.uptrust.service.authresult.config.SpfServiceConfiguration;

import org.apache.james.jspf.executor.SPFResult;
import org.apache.james.jspf.impl.DNSServiceXBillImpl;
import org.apache.james.jspf.impl.SPF;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The SPF service using the JSPF library. */
public class SpfService extends AAuthResultService implements ISpfService {
  /** The logger. */
  private static final Logger LOG = LoggerFactory.getLogger(SpfService.class);

  /** The config of the service. */
  private final SpfServiceConfiguration config;

  /** The SPF authentication implementation. */
  private final SPF spf;

  /**
   * Forwards jSPF's logging interface to the static SLF4J logger, each level to the same level.
   */
  private static final class LoggerAdapter implements org.apache.james.jspf.core.Logger {
    @Override
    public void debug(final String message) {
      LOG.debug(message);
    }

    @Override
    public void debug(final String message, final Throwable throwable) {
      LOG.debug(message, throwable);
    }

    @Override
    public boolean isDebugEnabled() {
      return LOG.isDebugEnabled();
    }

    @Override
    public void info(final String message) {
      LOG.info(message);
    }

    @Override
    public void info(final String message, final Throwable throwable) {
      LOG.info(message, throwable);
    }

    @Override
    public boolean isInfoEnabled() {
      return LOG.isInfoEnabled();
    }

    @Override
    public void warn(final String message) {
      LOG.warn(message);
    }

    @Override
    public void warn(final String message, final Throwable throwable) {
      LOG.warn(message, throwable);
    }

    @Override
    public boolean isWarnEnabled() {
      return LOG.isWarnEnabled();
    }

    @Override
    public void error(final String message) {
      LOG.error(message);
    }

    @Override
    public void error(final String message, final Throwable throwable) {
      LOG.error(message, throwable);
    }

    @Override
    public boolean isErrorEnabled() {
      return LOG.isErrorEnabled();
    }

    /**
     * SLF4J has no fatal level, so fatal errors are logged and reported as errors.
     */
    @Override
    public void fatalError(final String message) {
      LOG.error(message);
    }

    @Override
    public void fatalError(final String message, final Throwable throwable) {
      LOG.error(message, throwable);
    }

    @Override
    public boolean isFatalErrorEnabled() {
      return LOG.isErrorEnabled();
    }

    /**
     * Child names are ignored, so all jSPF components share this adapter and the one SpfService
     * logger.
     */
    @Override
    public org.apache.james.jspf.core.Logger getChildLogger(final String name) {
      return this;
    }
  }

  /**
   * Public constructor.
   *
   * @param config the configuration
   */
  public SpfService(final SpfServiceConfiguration config) {
    this.config = config;
    // The constructor never reads the configuration, but verify dereferences it, so null is
    // refused up front.
    if (config == null) {
      throw new IllegalArgumentException("Configuration must not be null.");
    }
    // One adapter instance serves both the DNS service and the SPF checker.
    final org.apache.james.jspf.core.Logger logger = new LoggerAdapter();
    this.spf = new SPF(new DNSServiceXBillImpl(logger), logger);
  }

  @Override
  public SpfVerificationResult verify(
      final MimeMessage msg,
      final String email,
      final String remoteAddr,
      final String remoteHost) {
    final SpfVerificationResult result = new SpfVerificationResult();
    result.setMessage(msg);
    result.setEmail(email);
    result.setRemoteAddr(remoteAddr);
    result.setRemoteHost(remoteHost);
    result.setHostName(this.config.getHostName());

    // The check runs before the headers, which read the verification, explanation and jSPF header
    // from the result.
    verify(result);

    if (this.config.isInsertHeader()) {
      addResultHeader(result);
      addAuthResultHeader(result);
    }

    return result;
  }

  private void verify(final SpfVerificationResult result) {
    LOG.debug("Validating SPF for: {}", result);

    try {
      // The arguments go in as remote IP address, sender address and remote host name. The result
      // string, e.g. pass, is mapped back through ESpfVerification.fromHeaderValue.
      final SPFResult spfResult = this.spf.checkSPF(result.getRemoteAddr(), result.getEmail(), result.getRemoteHost());
      result.setVerification(ESpfVerification.fromHeaderValue(spfResult.getResult()));
      result.setExplanation(spfResult.getExplanation());
      result.setHeaderName(spfResult.getHeaderName());
      result.setHeaderValue(spfResult.getHeaderText());

      LOG.debug("SPF record result: {}", result);
    } catch (final Exception e) {
      LOG.info("Could not check SPF for message with ID \"{}\". Error message: {}", result.getMessageId(), e.getMessage());
      LOG.debug("Exception when checking SPF.", e);
      result.setException(e);
      result.setVerification(ESpfVerification.PERMANENT_ERROR);
      result.setExplanation(e.getMessage());
    }
  }

  private void addResultHeader(final SpfVerificationResult result) {
    // Skips when jSPF supplied no header, as after a failed check; a write failure is logged and
    // stored on the result.
    if (result.getHeaderName() == null || result.getHeaderValue() == null) {
      return;
    }

    try {
      MessageUtil.setHeader(result.getMessage(), result.getHeaderName(), result.getHeaderValue());
    } catch (final MessagingException e) {
      LOG.info(
          "Could not set SPF verification header in message with ID \"{}\" because: {}",
          result.getMessageId(),
          e.getMessage());
      LOG.debug("SPF exception.", e);
      result.setException(e);
    }
  }

  /*
   * Add the result as Authentication-Results header:
   * Authentication-Results: mx.example.org 1; spf=pass
   * smtp.mailfrom=user@example.com
   */
  private void addAuthResultHeader(final SpfVerificationResult result) {
    final StringBuilder builder = new StringBuilder(256);
    builder.append("spf=");
    builder.append(result.getVerification().getHeaderValue());
    result.getExplanation().ifPresent(r -> {
      builder.append("; explanation=");
      builder.append(r);
    });
    builder.append("; smtp.mailfrom=");
    builder.append(result.getEmail());

    try {
      // The base class keeps one recorded entry per message in a map shared by all its services.
      // When a DKIM and an SPF service with the same host name handle one message, this appends to
      // the DKIM entry, giving e.g. mx.example.org; dkim=pass; ...; spf=pass; .... A failure is
      // logged and stored, not thrown.
      addAuthResultHeader(result.getMessage(), result.getHostName(), builder.toString());
    } catch (final Exception e) {
      this.log.info(
          "Could not set SPF auth result header in message with ID \"{}\" because: {}",
          result.getMessageId(),
          e.getMessage());
      this.log.debug("SPF exception.", e);
      result.setException(e);
    }
  }
}
