// Stand-in for the mail-crypto library: a log argument evaluated only when the message is formatted.
package net.brilara.cryptography;

import java.util.function.Supplier;

public final class LazyLog {
	private final Supplier<?> supplier;

	public LazyLog(final Supplier<?> supplier) {
		this.supplier = supplier;
	}

	@Override
	public String toString() {
		return String.valueOf(supplier.get());
	}
}
