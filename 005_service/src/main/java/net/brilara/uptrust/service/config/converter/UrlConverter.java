/*
 * Parses a string setting into a URL by way of URI, so the value must be valid URI syntax and
 * convertible to a URL. Either failure becomes an IllegalArgumentException quoting the value.
 */
package net.brilara.uptrust.service.config.converter;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class UrlConverter extends StringConverter<URL, UrlConverter> {
	public UrlConverter() {
		super("URL");
	}
	
	@Override
	protected URL convert(final String value) throws Exception {
		try {
			return new URI(value).toURL();
		} catch (final MalformedURLException | URISyntaxException e) {
			throw new IllegalArgumentException("\"" + value + "\" is not a valid URL.", e);
		}
	}
}
