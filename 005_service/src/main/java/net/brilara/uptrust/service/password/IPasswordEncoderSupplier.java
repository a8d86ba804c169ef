/*
 * Maps an algorithm name to an encoder; NO_ENCODER_SUPPLIER ignores the name and always returns
 * IPasswordEncoder.NO_ENCODER.
 */
package net.brilara.uptrust.service.password;

import java.security.NoSuchAlgorithmException;

@FunctionalInterface
public interface IPasswordEncoderSupplier {
	IPasswordEncoderSupplier NO_ENCODER_SUPPLIER = algorithm -> IPasswordEncoder.NO_ENCODER;

	IPasswordEncoder getEncoder(String algorithm) throws NoSuchAlgorithmException;

}
