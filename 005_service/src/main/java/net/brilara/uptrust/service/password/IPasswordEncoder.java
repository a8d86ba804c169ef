/*
 * Functional interface that turns characters into a stored string; NO_ENCODER builds a plain
 * String and keeps null as null.
 */
package net.brilara.uptrust.service.password;

import java.security.GeneralSecurityException;

@FunctionalInterface
public interface IPasswordEncoder {
	IPasswordEncoder NO_ENCODER = val -> val == null ? null : new String(val);

	String encode(char[] value) throws GeneralSecurityException;
}
