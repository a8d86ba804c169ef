/*
 * Functional interface that turns a stored string back into characters; NO_DECODER copies them and
 * keeps null as null.
 */
package net.brilara.uptrust.service.password;

import java.security.GeneralSecurityException;

@FunctionalInterface
public interface IPasswordDecoder {
	IPasswordDecoder NO_DECODER = val -> val == null ? null : val.toCharArray();

	char[] decode(String value) throws GeneralSecurityException;
}
