/*
 * Reads a raw value of type T from an Apache Commons configuration, or takes it directly, and
 * converts it to R only when asked. Callers chain a from call with get() or get(default).
 * from(config, key) asks the subclass's fromConfig for the raw value and stores a
 * NoSuchElementException instead of throwing it, so the failure surfaces only in get(). get()
 * turns a missing value, a failed conversion or a null result into a ConfigurationException, while
 * get(default) logs conversion failures and returns the default.
 */
package net.brilara.uptrust.service.config.converter;

import java.util.NoSuchElementException;

import org.apache.commons.configuration2.ImmutableConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseConverter<T, R, SELF extends BaseConverter<T, R, SELF>> {
	private static final Logger LOG = LoggerFactory.getLogger(BaseConverter.class);
	
	/**
	 * This unchecked cast holds only while each subclass passes itself as SELF, which lets fluent
	 * calls return the concrete type.
	 */
	private final SELF self = (SELF)this;
	
	private final String name;
	
	private T fromValue;
	private NoSuchElementException notFoundExc;

	protected BaseConverter(final String name) {
		this.name = name;
	}
	
	public SELF from(final ImmutableConfiguration config, final String key) {
		LOG.trace("Getting \"{}\" from config with key: {}", name, key);
		try {
			from(fromConfig(config, key));
		} catch (final NoSuchElementException e) {
			LOG.trace("No value for \"{}\" provided at key: {}", name, key);
			// The previous fromValue is kept. get() checks this field first, so a failed lookup
			// wins until a later from(value) clears it.
			notFoundExc = e;
		}
		
		return self;
	}
	
	public SELF from(final T value) {
		notFoundExc = null;
		fromValue = value;
		return self;
	}
	
	public R get() throws ConfigurationException {
		LOG.trace("Getting \"{}\" value.", name);
		if (notFoundExc != null) {
			throw new ConfigurationException(notFoundExc.getMessage(), notFoundExc);
		}
		
		if (fromValue != null) {
			try {
				LOG.trace("Converting value: {}", fromValue);
				final R converted = convert(fromValue);
				LOG.trace("Converted value: {}", converted);
				if (converted != null) {
					return converted;
				}
			} catch (final ConfigurationException e) {
				throw e;
			} catch (final Exception e) {
				throw new ConfigurationException(e.getMessage(), e);
			}
		}
		
		// Reached when no value was ever set or convert returned null. For example, from("  ") on
		// a StringConverter strips to null and ends here.
		throw new ConfigurationException("No value present.");
	}
	
	public R get(final R defaultValue) {
		LOG.trace("Getting \"{}\" value.", name);
		if (fromValue != null && notFoundExc == null) {
			try {
				LOG.trace("Converting value: {}", fromValue);
				final R converted = convert(fromValue);
				LOG.trace("Converted value: {}", converted);
				if (converted != null) {
					return converted;
				}
			} catch (final Exception e) { //NOSONAR conversion process is user driven
				LOG.debug(e.getMessage(), e);
			}
		}
		
		LOG.trace("Using default value: {}", defaultValue);
		return defaultValue;
	}
	
	protected abstract T fromConfig(final ImmutableConfiguration config, final String key) throws NoSuchElementException; //NOSONAR this method is absolutely user driven
	protected abstract R convert(T value) throws Exception; //NOSONAR this method is absolutely user driven
}
