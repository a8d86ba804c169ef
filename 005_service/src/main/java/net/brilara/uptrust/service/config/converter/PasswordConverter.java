/*
 * Turns a stored password string into a char array through an IPasswordDecoder. The decoder is
 * either set directly or fetched from a supplier on first conversion. The supplier receives the
 * algorithm, which is read from the key's cipher attribute when the value comes from
 * configuration.
 */
package net.brilara.uptrust.service.config.converter;

import java.util.NoSuchElementException;

import net.brilara.uptrust.service.password.IPasswordDecoder;
import net.brilara.uptrust.service.password.IPasswordDecoderSupplier;

import org.apache.commons.configuration2.ImmutableConfiguration;

public class PasswordConverter extends StringConverter<char[], PasswordConverter> {
	private IPasswordDecoder decoder;
	private IPasswordDecoderSupplier supplier;
	private String algorithm;
	
	public PasswordConverter() {
		super("Password");
	}
	
	public PasswordConverter useDecoder(final IPasswordDecoder decoder) {
		this.decoder = decoder;
		return this;
	}
	
	public PasswordConverter withAlgorithm(final String algorithm) {
		this.algorithm = algorithm;
		return this;
	}
	
	public PasswordConverter useDecoderSupplier(final IPasswordDecoderSupplier supplier) {
		this.supplier = supplier;
		return this;
	}
	
	@Override
	protected String fromConfig(final ImmutableConfiguration config, final String key) throws NoSuchElementException {
		// If the cipher attribute is absent, this overwrites any earlier withAlgorithm value with
		// null.
		withAlgorithm(config.getString(key + "[@cipher]", null));
		return super.fromConfig(config, key);
	}
	
	@Override
	protected char[] convert(final String value) throws Exception {
		if (decoder == null && supplier != null) {
			// The decoder is cached, so later conversions keep using it even if the algorithm
			// changes afterwards.
			decoder = supplier.getDecoder(algorithm);
		}
		
		if (decoder != null) {
			return decoder.decode(value);
		} else {
			throw new NullPointerException("No decoder was supplied to decode password.");
		}
	}
}
