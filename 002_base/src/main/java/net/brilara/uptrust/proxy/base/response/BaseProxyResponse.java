/*
 * Holds a server response as an array of text lines; null input becomes an empty array, so
 * getLines never returns null, equality and hashing compare the arrays element by element, and
 * NO_RESPONSE is one shared instance for an empty reply.
 */
package net.brilara.uptrust.proxy.base.response;

import com.google.common.base.MoreObjects;

import java.util.Arrays;

public class BaseProxyResponse implements IProxyResponse {

	public static final BaseProxyResponse NO_RESPONSE = new BaseProxyResponse(new String[0]);

	private final String[] lines;

	public BaseProxyResponse(final String line) {
		// A null line yields zero lines rather than one null entry.
		this(line == null ? new String[0] : new String[] { line });
	}

	public BaseProxyResponse(final String[] lines) {
		this.lines = lines == null ? new String[0] : lines;
	}

	@Override
	public String[] getLines() {
		return lines;
	}

	@Override
	public String toString() {
		final String[] lines = getLines();
		// Capacity assumes about 50 characters per line, plus 7 for "<empty>".
		final StringBuilder builder = new StringBuilder(50 * lines.length + 7);
		if (lines.length == 0) {
			builder.append("<empty>");
		} else {
			for (final String line : lines) {
				builder.append('\n');
				builder.append(line);
			}
		}
		return MoreObjects.toStringHelper(this).add("lines", builder.toString()).toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(lines);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final BaseProxyResponse other = (BaseProxyResponse) obj;
		if (!Arrays.equals(lines, other.lines)) {
			return false;
		}
		return true;
	}

}
