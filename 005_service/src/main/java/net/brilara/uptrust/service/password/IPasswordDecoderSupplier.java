/*
 * Maps an algorithm name to a decoder; NO_DECODER_SUPPLIER ignores the name and always returns
 * IPasswordDecoder.NO_DECODER.
 */
package net.brilara.uptrust.service.password;

import java.security.NoSuchAlgorithmException;

@FunctionalInterface
public interface IPasswordDecoderSupplier {
	IPasswordDecoderSupplier NO_DECODER_SUPPLIER = algorithm -> IPasswordDecoder.NO_DECODER;

	IPasswordDecoder getDecoder(String algorithm) throws NoSuchAlgorithmException;
}
