/*
 * Base for converters whose raw value is a configuration string, read with getString and trimmed
 * before conversion.
 */
package net.brilara.uptrust.service.config.converter;

import java.util.NoSuchElementException;

import org.apache.commons.configuration2.ImmutableConfiguration;
import org.apache.commons.lang3.StringUtils;

public abstract class StringConverter<R, SELF extends StringConverter<R, SELF>> extends BaseConverter<String, R, SELF> {

	protected StringConverter(final String name) {
		super(name);
	}
	
	@Override
	public SELF from(final String value) {
		return super.from(StringUtils.stripToNull(value));
	}
	
	@Override
	protected String fromConfig(final ImmutableConfiguration config, final String key) throws NoSuchElementException {
		return config.getString(key);
	}
}
