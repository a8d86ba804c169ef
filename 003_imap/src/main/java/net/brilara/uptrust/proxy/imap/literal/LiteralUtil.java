package net.brilara.uptrust.proxy.imap.literal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brilara.cryptography.Constants;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.james.imap.api.message.Capability;
import org.apache.james.imap.api.process.ImapSession;

/**
 * This utility class contains a set of helper constants and methods to work with
 * IMAP literals.
 */
public class LiteralUtil {

  /**
   * Indicates the maximum literal- size, if the client connected to the server
   * using the 'LITERAL-' capability.
   */
  public static final int MAX_LITERAL_MINUS_SIZE = 4096;

  /** The 'LITERAL+' capability */
  public static final Capability LITERAL_PLUS_CAPABILITY = Capability.of("LITERAL+");

  /** The 'LITERAL-' capability */
  public static final Capability LITERAL_MINUS_CAPABILITY = Capability.of("LITERAL-");

  /**
   * Value of this session attribute is set to the detected 'LITERAL+' or
   * 'LITERAL-' capability, {@code null} otherwise.
   */
  public static final String LITERAL_CAPABILITY_PARAM = "capability.literal";

  /** Pattern for literal detection. */
  private static final Pattern LITERAL_PATTERN = Pattern.compile("\\{(\\d+)(\\+)?\\}(?:\r\n|$)");

  /** Invalid literal. */
  private static final LiteralInfo INVALID_LITERAL = new LiteralInfo(-1, false);

  /**
   * Checks if the connected client activated the IMAP 'LITERAL+' capability.
   *
   * @param session The current {@link ImapSession}
   * @return {@code true} if the client activated the 'LITERAL+' capability
   */
  public static final boolean isLiteralPlus(final ImapSession session) {
    return session != null && LITERAL_PLUS_CAPABILITY.equals(session.getAttribute(LITERAL_CAPABILITY_PARAM));
  }

  /**
   * Checks if the connected client activated the IMAP 'LITERAL-' capability.
   *
   * @param session The current {@link ImapSession}
   * @return {@code true} if the client activated the 'LITERAL-' capability
   */
  public static final boolean isLiteralMinus(final ImapSession session) {
    return session != null && LITERAL_MINUS_CAPABILITY.equals(session.getAttribute(LITERAL_CAPABILITY_PARAM));
  }

  /**
   * Checks if the literal-synchronization is needed (or not).
   *
   * @param size    The size of the literal
   * @param session The current {@link ImapSession}
   * @return {@code true} if literal data is defined to be synchronized mode
   */
  public static final boolean needSync(final int size, final ImapSession session) {
    return !isLiteralPlus(session) && (!isLiteralMinus(session) || size > MAX_LITERAL_MINUS_SIZE);
  }

  /**
   * Checks if the given byte array contains a literal.
   *
   * @param data The byte array
   * @return true if this is the case
   */
  public static final boolean containsLiteral(final byte[] data) {
    return ArrayUtils.contains(data, (byte) '{') && containsLiteral(new String(data, Constants.ASCII_CHARSET));
  }

  /**
   * Checks if the given string contains a literal.
   *
   * @param line The string
   * @return true if this is the case
   */
  public static final boolean containsLiteral(final String line) {
    return line != null && LITERAL_PATTERN.matcher(line).find();
  }

  /**
   * Parses the given byte-array and extracts the literal's metadata in case the
   * byte-array contains a literal.
   * <p>
   * If the given byte-array does not contain a literal, then
   * <code>{@link LiteralUtil#INVALID_LITERAL}</code> is returned.
   *
   * @param data The byte-array to be parsed
   * @return the {@link LiteralInfo} object
   */
  public static final LiteralInfo parseLiteral(final byte[] data) {
    if (data == null) {
      return INVALID_LITERAL;
    } else {
      return parseLiteral(new String(data, Constants.ASCII_CHARSET));
    }
  }

  /**
   * Parses the given string and extracts the literal's metadata in case the
   * string contains a literal.
   * <p>
   * If the given string does not contain a literal, then
   * <code>{@link LiteralUtil#INVALID_LITERAL}</code> is returned.
   *
   * @param line The string to be parsed
   * @return the {@link LiteralInfo} object
   */
  public static final LiteralInfo parseLiteral(final String line) {
    if (line == null) {
      return INVALID_LITERAL;
    }

    Matcher matcher = LITERAL_PATTERN.matcher(line);
    if (!matcher.find()) {
      return INVALID_LITERAL;
    }

    int size = Integer.parseInt(matcher.group(1));
    boolean synched = matcher.group(2) == null;
    return new LiteralInfo(size, synched);
  }

}
