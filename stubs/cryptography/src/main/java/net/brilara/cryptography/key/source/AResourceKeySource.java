// Stand-in for the mail-crypto library: a key source read from a file or URL; a file is written back on save(),
// a URL is read-only. A file that does not exist loads as an empty store.
package net.brilara.cryptography.key.source;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class AResourceKeySource<S> implements IKeySource<S> {
	private final File file;
	private final URL url;
	private volatile S source;

	protected AResourceKeySource(final File file) {
		this.file = file;
		this.url = null;
	}

	protected AResourceKeySource(final URL url) {
		this.file = null;
		this.url = url;
	}

	/** Parses the resource. */
	protected abstract S read(InputStream in) throws Exception;

	/** An empty store. */
	protected abstract S empty() throws Exception;

	protected abstract void write(S store, OutputStream out) throws Exception;

	@Override
	public S getSource() {
		return source;
	}

	@Override
	public void setSource(final S source) {
		this.source = source;
	}

	@Override
	public synchronized void load() throws Exception {
		if (file != null && (!file.exists() || file.length() == 0)) {
			source = empty();
			return;
		}
		try (InputStream in = file != null ? Files.newInputStream(file.toPath()) : url.openStream()) {
			source = read(in);
		}
	}

	@Override
	public synchronized void save() throws Exception {
		if (file == null) {
			throw new IOException("Key source " + url + " is read-only.");
		}
		final Path target = file.toPath().toAbsolutePath();
		Files.createDirectories(target.getParent());
		try (OutputStream out = Files.newOutputStream(target)) {
			write(source, out);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + (file != null ? file : url) + "]";
	}
}
