package net.brilara.uptrust.proxy.imap.processor;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brilara.uptrust.proxy.imap.literal.LiteralUtil;
import net.brilara.uptrust.proxy.imap.request.CapabilityProxyRequest;
import net.brilara.uptrust.proxy.imap.response.ProxyResponse;

import org.apache.commons.lang3.Strings;
import org.apache.james.imap.api.ImapConstants;
import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapProcessor;
import org.apache.james.imap.api.process.ImapSession;
import org.slf4j.Logger;

/**
 * This processor simply delegates any capability request to a
 * {@link net.brilara.uptrust.proxy.imap.ProxyImapServer}.
 */
public class CapabilityProxyProcessor extends ProxyProcessor<CapabilityProxyRequest> {

  /**
   * Pattern for capability tokenizing.
   * <p>
   * Sequences of IMAP capabilities are separated by ' '. Sequences with a value
   * (like AUTH=DIGEST-MD5) do not contain spaces.
   * <p>
   * (and an additional space, though...)
   */
  private static final Pattern CAPA_TOKENIZER = Pattern.compile(" ((?:[\\w+-])++)(=[^ \\]]++)?");

  /**
   * This is the string that identifies that the server responds with a
   * capability.
   */
  private static final String CAPABILITY_RESPONSE = "* " + ImapConstants.CAPABILITY_COMMAND.getName() + " ";

  /**
   * This is the string that, when contained in a server response
   * (usually the login request), identifies that capabilities
   * are contained.
   */
  private static final String CAPABILITY_CONTAINMENT
    = '[' + ImapConstants.CAPABILITY_COMMAND.getName() + ' ';

  private static final String START_TLS_CAPABILITY = ' ' + ImapConstants.SUPPORTS_STARTTLS.asString();

  private static final String LOGIN_DISABLED_CAPABILITY = " LOGINDISABLED";

  private static final Set<String> UNSUPPORTED_CAPABILITIES = new HashSet<String>();
  static {
    UNSUPPORTED_CAPABILITIES.add("BINARY");
    UNSUPPORTED_CAPABILITIES.add("CATENATE");
    UNSUPPORTED_CAPABILITIES.add("CONVERT");
    UNSUPPORTED_CAPABILITIES.add("MULTIAPPEND");
    UNSUPPORTED_CAPABILITIES.add("NOTIFY");
    UNSUPPORTED_CAPABILITIES.add("PREVIEW");
    UNSUPPORTED_CAPABILITIES.add("URLAUTH");
    UNSUPPORTED_CAPABILITIES.add("URL-PARTIAL");
    UNSUPPORTED_CAPABILITIES.add("COMPRESS");
    UNSUPPORTED_CAPABILITIES.add("SNIPPET");
  }

  /**
   * Checks the given string and looks out for "* CAPABILITY " or "[CAPABILITY ".
   *
   * @param line The string to be checked
   * @return {@code true} if the given string starts with "* CAPABILITY " or
   *         contains "[CAPABILITY "
   */
  public static final boolean containsCapabilities(final String line) {
    return Strings.CI.startsWith(line, CAPABILITY_RESPONSE) || Strings.CI.contains(line, CAPABILITY_CONTAINMENT);
  }

  /**
   * Parses the capabilities in the given string and remove not supported
   * values.
   * <p>
   * This method does also detect / check if the client connected to the server
   * with the 'LITERAL+' or 'LITERAL-' capability.
   *
   * @param capabilities The capability string (starting with "* CAPABILITY " or
   *                     containing "[CAPABILITY ").
   * @param session      The current {@link ImapSession}
   * @param log          The logger to be used
   * @return the adjusted string
   */
  public static final String adjustCapabilities(final String capabilities, final ImapSession session, final Logger log) {
    return handleLine(capabilities, session, log == null ? LOGGER : log);
  }

  /**
   * Checks the lines from a {@link ProxyResponse} if they contain a
   * capability string using {@link #containsCapabilities(String)} and - in case
   * - calls {@link #adjustCapabilities(String, ImapSession, Logger)}.
   *
   * @param response The response message coming from the server
   * @param session  The current {@link ImapSession}
   * @param log      The logger to be used
   * @see #adjustCapabilities(String, ImapSession, Logger)
   */
  public static final void adjustCapabilities(final ProxyResponse response, final ImapSession session, final Logger log) {
    final String[] lines = response.getLines();
    for (int i = 0; i < lines.length; i++) {
      final String line = lines[i];
      if (containsCapabilities(line)) {
        lines[i] = adjustCapabilities(line, session, log);
      }
    }
  }

  /**
   * This method assumes that the given string is of type
   * {@link #containsCapabilities(String)}.
   *
   * @return the extracted / cleaned capabilities string
   */
  private static final String handleLine(final String line, final ImapSession session, final Logger log) {
    detectLiteral(line, session, log);

    // rebuild the line without the unsupported capabilities
    int pos = 0;
    StringBuilder builder = new StringBuilder(line.length());

    Matcher matcher = CAPA_TOKENIZER.matcher(line);
    while (matcher.find()) {
      if (UNSUPPORTED_CAPABILITIES.contains(matcher.group(1))) {
        log.debug("Removing \"{}\" capability.", matcher.group(1));
        builder.append(line.substring(pos, matcher.start()));
        pos = matcher.end();
      }
    }

    builder.append(line.substring(pos));
    String newCapa = builder.toString();

    // start_tls is only offered if supported and the transport is not secured yet
    return handleStartTls(newCapa, session.supportStartTLS() && !session.isTLSActive(), session.enforceStartTLS(), log);
  }

  /**
   * If STARTTLS is required, all other capabilities except NOOP, CAPABILITY
   * and LOGOUT are disabled by the server, and only become available after a
   * STARTTLS (so the server is looking for a STARTTLS command). Due to the fact
   * that the connection from client to Uptrust and Uptrust to server are
   * handled separately, this will probably prevent the client from log into the
   * server. To fix this, change the configuration of the email server from
   * 'tls=disabled' to 'tls=starttls'.
   */
  private final static String handleStartTls(final String line, final boolean support, final boolean enforce, final Logger log) {
    if (Strings.CI.contains(line, START_TLS_CAPABILITY)) {
      // the server does support STARTTLS
      return serverAdvertisesStartTls(line, support, enforce, log);
    } else {
      // the server does NOT support STARTTLS
      return serverDoesNotAdvertiseStartTls(line, support, enforce, log);
    }
  }

  /**
   * The server does advertise support for STARTTLS
   */
  private final static String serverAdvertisesStartTls(final String line, final boolean support, final boolean enforce, final Logger log) {
    final boolean serverEnforced = Strings.CI.contains(line, LOGIN_DISABLED_CAPABILITY);

    if (serverEnforced) {
      log.warn(
        "Found \"LOGINDISABLED\" capability while server is also advertising \"STARTTLS\" "
          + "capability, so the server is expecting a \"STARTTLS\" command before allowing "
          + "login/authentication to happen. This will probably prevent the client from log "
          + "into the server, as the connection between client -> Uptrust and Uptrust -> server "
          + "are separately handled. To fix this, change the configuration of the email server "
          + "from \"tls=disabled\" to \"tls=starttls\"."
      );
    }

    if (enforce && !serverEnforced) {
      // enforce client login to use start_tls
      log.debug("Adding \"LOGINDISABLED\" capability.");
      return appendCapabilities(line, LOGIN_DISABLED_CAPABILITY);

    } else if (!support) {
      // remove start_tls capability from string
      log.debug("Removing \"STARTTLS\" capability.");

      if (serverEnforced) {
        // ok, start_tls will be removed, then the server enforced start_tls
        // should be removed, too, since the server would only allow client
        // login when starttls was used.
        log.debug("Removing \"LOGINDISABLED\" capability.");
        return line.replace(LOGIN_DISABLED_CAPABILITY, "").replace(START_TLS_CAPABILITY, "");
      } else {
        // just remove start_tls and keep server enforced information
        return line.replace(START_TLS_CAPABILITY, "");
      }

    } else if (!enforce && serverEnforced) {
      // the server enforced the start_tls, but we still offer 'PLAIN' login
      log.debug("Removing \"LOGINDISABLED\" capability.");
      return line.replace(LOGIN_DISABLED_CAPABILITY, "");

    } else {
      // either we support and enforce start_tls, or we don't.
      // but then enforce and server enforced do not match, i.e. e.g.
      // we enforce securing the connection while the server does not
      return line;
    }
  }

  /**
   * The server does NOT advertise support for STARTTLS
   */
  private final static String serverDoesNotAdvertiseStartTls(final String line, final boolean support, final boolean enforce, final Logger log) {
    if (support) {
      // if we support start_tls, then simply add the capability to make the
      // client aware that we support it
      log.debug("Adding \"STARTTLS\" capability.");

      // at this point we know this:
      // - support is set to true
      // - server is not enforcing start_tls, i.e. login disabled for plain
      // - server is not advertising start_tls, i.e. secured connection not
      //   supported
      if (enforce) {
        // if we enforce start_tls, then we want to prevent any login of the
        // client to the server
        log.debug("Adding \"LOGINDISABLED\" capability.");
        return appendCapabilities(line, START_TLS_CAPABILITY + LOGIN_DISABLED_CAPABILITY);

      } else {
        return appendCapabilities(line, START_TLS_CAPABILITY);
      }

    } else {
      return line;
    }
  }

  /**
   * Adds the given capabilities to the line, inside the bracketed capability
   * response code if present, otherwise at the end.
   */
  private static String appendCapabilities(final String line, final String capabilities) {
    final int start = Strings.CI.indexOf(line, CAPABILITY_CONTAINMENT);
    if (start >= 0) {
      final int end = line.indexOf(']', start);
      if (end >= 0) {
        return line.substring(0, end) + capabilities + line.substring(end);
      }
    }
    return line + capabilities;
  }

  /**
   * This will check if the line contains the literal indication and - in case -
   * sets the correct value of the parameter "LiteralUtil.LITERAL_CAPABILITY_PARAM" on the {@link ImapSession}.
   *
   * @see LiteralUtil#isLiteralPlus(ImapSession)
   * @see LiteralUtil#isLiteralMinus(ImapSession)
   * @see LiteralUtil#needSync(int, ImapSession)
   */
  private final static void detectLiteral(final String line, final ImapSession session, final Logger log) {
    if (Strings.CI.contains(line, LiteralUtil.LITERAL_PLUS_CAPABILITY.asString())) {
      log.debug("Detected \"LITERAL+\" capability.");
      session.setAttribute(LiteralUtil.LITERAL_CAPABILITY_PARAM, LiteralUtil.LITERAL_PLUS_CAPABILITY);

    } else if (Strings.CI.contains(line, LiteralUtil.LITERAL_MINUS_CAPABILITY.asString())) {
      log.debug("Detected \"LITERAL-\" capability.");
      session.setAttribute(LiteralUtil.LITERAL_CAPABILITY_PARAM, LiteralUtil.LITERAL_MINUS_CAPABILITY);

    } else {
      log.debug("No \"LITERAL\" capability detected.");
    }
  }

  /**
   * Creates a new Processor.
   *
   * @param next {@link ImapProcessor} which should be notified if no command
   *             was found which will consume the given command. This mean only
   *             command will be handled by this instance.
   *             <code>next</code> MAY NOT be null.
   */
  public CapabilityProxyProcessor(final StatusResponseFactory statusResponseFactory, final ImapProcessor next) {
    super(CapabilityProxyRequest.class, statusResponseFactory, next);
    this.setIgnoreEnforceStartTls(true);
  }

  @Override
  protected void doProcess(final ProxyData<CapabilityProxyRequest> data) throws IOException {
    super.doProcess(data);

    // adjust capabilities!
    if (data.response instanceof ProxyResponse) {
      adjustCapabilities((ProxyResponse) data.response, data.session, log);
    }
  }

}
