package net.brilara.uptrust.proxy.imap.literal;

/**
 * A simple {@code record} of literal metadata.
 *
 * For instance: <br>
 * A literal started like this '&#123;2134&#125;<CR><LF>' has a size of 2134 and
 * is synchronized.
 *
 * @see LiteralUtil#parseLiteral(byte[])
 * @param size    the size of the literal
 * @param synched {@code true} if the literal is synchronized, which is when there
 *                is no '+' sign after the literal size
 */
public record LiteralInfo(int size, boolean synched) { }
