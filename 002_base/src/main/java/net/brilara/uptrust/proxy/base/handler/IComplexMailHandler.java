/*
 * Contract for mail handlers that report a HandleResult. The one-argument form delegates with an
 * empty, immutable context map.
 */
package net.brilara.uptrust.proxy.base.handler;

import jakarta.mail.internet.MimeMessage;

import java.util.Collections;
import java.util.Map;

public interface IComplexMailHandler {
	public default net.brilara.uptrust.proxy.base.handler.HandleResult handleMessage(final MimeMessage msg) {
		return handleMessage(msg, Collections.emptyMap());
	}
	
	public net.brilara.uptrust.proxy.base.handler.HandleResult handleMessage(final MimeMessage msg, final Map<String, Object> context);
}
