package net.brilara.uptrust.service.authresult.impl;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.brilara.cryptography.util.MessageUtil;
import net.brilara.uptrust.service.authresult.IAuthResultService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Abstract implementation for {@link IAuthResultService} adding a common method to support implementations. */
public abstract class AAuthResultService implements IAuthResultService {
  /** The internal logger. */
  protected final Logger log = LoggerFactory.getLogger(getClass());

  /** The header written here for each message, so that DKIM and SPF continue it but never one the sender set. */
  private static final Map<MimeMessage, String> OWN_HEADERS = Collections.synchronizedMap(new WeakHashMap<>());

  /**
   * Add the auth result header to the message. The
   * header needs to be inserted first and all other <code>Authentication-Results</code> headers must follow. Only a
   * single header with the given hostname must be present: one that the message already carried is dropped.
   *
   * @param msg the message
   * @param hostName the hostname to identify the header
   * @param verifiedInfo the verification info to append to the header
   * @throws MessagingException if the header could not be set
   */
  protected void addAuthResultHeader(final MimeMessage msg, final String hostName, final String verifiedInfo)
  throws MessagingException {
    final String[] headers = MessageUtil.getHeaders(msg, "Authentication-Results");
    final List<String> otherAuthResults = new ArrayList<>(headers.length + 1);

    // Remove all headers (except from current instance) and collect them for later add...
    String currentAuthResult = null;
    for (final String header : headers) {
      if (header.startsWith(hostName)) {
        if (header.equals(OWN_HEADERS.get(msg))) {
          currentAuthResult = header;
        }
      } else {
        otherAuthResults.add(header);
      }
    }

    // Add/update new auth-results header.
    final StringBuilder builder = new StringBuilder(512);
    if (currentAuthResult != null) {
      builder.append(currentAuthResult);
    } else {
      builder.append(hostName);
    }
    builder.append("; ");
    builder.append(verifiedInfo);
    MessageUtil.setHeader(msg, "Authentication-Results", builder.toString());
    OWN_HEADERS.put(msg, msg.getHeader("Authentication-Results")[0]);

    // Add other auth results...
    for (final String header : otherAuthResults) {
      MessageUtil.addHeader(msg, "Authentication-Results", header);
    }
  }
}
