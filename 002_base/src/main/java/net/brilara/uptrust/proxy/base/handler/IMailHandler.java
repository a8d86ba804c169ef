/*
 * Contract for mail handlers with no return value. The one-argument form passes an empty,
 * immutable context map.
 */
package net.brilara.uptrust.proxy.base.handler;

import jakarta.mail.internet.MimeMessage;

import java.util.Collections;
import java.util.Map;

public interface IMailHandler {
	public default void handleMessage(final MimeMessage msg) {
		handleMessage(msg, Collections.EMPTY_MAP);
	}
	
	public void handleMessage(final MimeMessage msg, final Map<String, Object> context);
}
