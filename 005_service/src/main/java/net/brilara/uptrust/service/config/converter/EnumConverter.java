/*
 * Maps a string setting to a constant of the given enum, upper-cased with the root locale so
 * "body" matches BODY. Unknown names fail in Enum.valueOf.
 */
package net.brilara.uptrust.service.config.converter;

import org.apache.commons.lang3.StringUtils;

public class EnumConverter<T extends Enum<T>> extends StringConverter<T, EnumConverter<T>> {
	final Class<T> clazz;
	
	public EnumConverter(final Class<T> clazz) {
		super(clazz.getSimpleName());
		this.clazz = clazz;
	}
	
	@Override
	protected T convert(final String value) throws Exception {
		return Enum.valueOf(clazz, StringUtils.toRootUpperCase(value));
	}
}
