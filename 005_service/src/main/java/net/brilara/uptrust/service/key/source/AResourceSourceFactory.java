/*
 * Opens a resource named in the configuration, either as a local file or as a URL, and returns it
 * as a buffered stream. getResource prefers the file entry: when file is present, url is never
 * consulted, and it throws only when neither is present. validateConfig requires at least one of
 * the two and checks only that the file is readable; it neither parses nor opens the URL. The
 * caller owns the returned stream and must close it.
 */
package net.brilara.uptrust.service.key.source;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.util.Optional;

import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration;

public abstract class AResourceSourceFactory implements IKeySourceFactory {
	private static final String FILE_KEY = "file";
	private static final String URL_KEY = "url";

	protected BufferedInputStream getResource(ImmutableHierarchicalConfiguration config)
			throws KeyManagementException {
		final Optional<File> file = getFile(config);
		if (file.isPresent()) {
			try {
				// Any failure here, such as a missing file, is wrapped together with the path.
				return new BufferedInputStream(new FileInputStream(file.get()));
			} catch (final Exception e) {
				throw new KeyManagementException(
						"Could not load resource from file \"" + file.get() + "\".", e);
			}
		}

		Optional<URL> url;
		try {
			// A malformed url value is reported only here, at load time, because validateConfig
			// does not parse it.
			url = getUrl(config);
		} catch (final MalformedURLException e) {
			throw new KeyManagementException(
					"Malformed URL \"" + config.getString(URL_KEY) + "\" encountered.", e);
		}
		if (url.isPresent()) {
			try {
				return new BufferedInputStream(url.get().openStream());
			} catch (final Exception e) {
				throw new KeyManagementException("Could not load resource from URL \"" + url.get() + "\".", e);
			}
		}

		// Reached only when neither file nor url is configured.
		throw new KeyManagementException("No resource to load given.");
	}

	protected Optional<File> getFile(ImmutableHierarchicalConfiguration config) {
		if (config.containsKey(FILE_KEY)) {
			return Optional.of(new File(config.getString(FILE_KEY)));
		}
		return Optional.empty();
	}

	protected Optional<URL> getUrl(ImmutableHierarchicalConfiguration config) throws MalformedURLException {
		if (config.containsKey(URL_KEY)) {
			return Optional.of(new URL(config.getString(URL_KEY)));
		}
		return Optional.empty();
	}

	protected void validateConfig(SourceData data) throws KeyManagementException {
		if (data.config() == null) {
			throw new KeyManagementException("Configuration element is not present.");
		}
		if (!data.config().containsKey(FILE_KEY) && !data.config().containsKey(URL_KEY)) {
			throw new KeyManagementException(
					"Configuration must either have '" + FILE_KEY + "' or '" + URL_KEY + "' parameter.");
		}
		final Optional<File> file = getFile(data.config());
		// Checks only the file; when both keys are set, the URL is ignored here just as in
		// getResource.
		if (file.isPresent() && !file.get().canRead()) {
			throw new KeyManagementException("File \"" + file.get() + "\" is not readable.");
		}
	}
}
