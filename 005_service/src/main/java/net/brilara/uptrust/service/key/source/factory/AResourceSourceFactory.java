/*
 * Opens a resource stream for factories that read keys from a file or URL named in the
 * configuration. getResource tries the "file" entry first, but only if that file exists; otherwise
 * it opens the "url" entry. validateConfig checks that at least one of the two keys is present and
 * that an existing file is readable. The returned stream passes to the caller, who must close it.
 */
package net.brilara.uptrust.service.key.source.factory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.util.Optional;

import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration;

/**
 * This class is the base class for all key factories which need to access the
 * file system or URLs for loading resources.
 */
public abstract class AResourceSourceFactory implements IKeySourceFactory {
    private static final String FILE_KEY = "file";
    private static final String URL_KEY = "url";

    /**
     * Gets the resource either from a file or an URL.
     */
    protected BufferedInputStream getResource(final ImmutableHierarchicalConfiguration config) throws KeyManagementException {
        // A file entry naming a missing file is not an error here. Control falls through to the
        // URL, and "No resource to load given." is thrown only when neither yields a stream.
        final Optional<File> file = getFile(config);
        if (file.isPresent() && file.get().exists()) {
            try {
                return new BufferedInputStream(new FileInputStream(file.get()));
            } catch (final Exception e) {
                throw new KeyManagementException("Could not load resource from file \"" + file.get() + "\".", e);
            }
        }
        Optional<URL> url;
        try {
            url = getUrl(config);
        } catch (MalformedURLException | URISyntaxException e) {
            // Bad URI syntax and a URI that cannot become a URL are both reported as one
            // KeyManagementException that quotes the configured string.
            throw new KeyManagementException("Malformed URL \"" + config.getString(URL_KEY) + "\" encountered.", e);
        }
        if (url.isPresent()) {
            try {
                return new BufferedInputStream(url.get().openStream());
            } catch (final Exception e) {
                throw new KeyManagementException("Could not load resource from URL \"" + url + "\".", e);
            }
        }
        throw new KeyManagementException("No resource to load given.");
    }

    protected Optional<File> getFile(final ImmutableHierarchicalConfiguration config) {
        if (config.containsKey(FILE_KEY)) {
            return Optional.of(new File(config.getString(FILE_KEY)));
        }
        return Optional.empty();
    }

    protected Optional<URL> getUrl(final ImmutableHierarchicalConfiguration config) throws MalformedURLException, URISyntaxException {
        if (config.containsKey(URL_KEY)) {
            // Parsing through URI first rejects strings that break URI syntax before the URL is
            // built.
            return Optional.of(new URI(config.getString(URL_KEY)).toURL());
        }
        return Optional.empty();
    }

    protected void validateConfig(final SourceData data) throws KeyManagementException {
        if (data.config() == null) {
            throw new KeyManagementException("Configuration element is not present.");
        }
        // At least one of the two keys must exist. Both may be present, in which case an existing
        // file takes priority.
        if (!data.config().containsKey(FILE_KEY) && !data.config().containsKey(URL_KEY)) {
            throw new KeyManagementException("Configuration must either have '" + FILE_KEY + "' or '" + URL_KEY + "' parameter.");
        }
        final Optional<File> file = getFile(data.config());
        // A missing file passes validation, which matches getResource's fallback to the URL.
        if (file.isPresent() && file.get().exists()) {
            if (!file.get().canRead()) {
                throw new KeyManagementException("File \"" + file.get() + "\" is not readable.");
            }
        }
    }
}
