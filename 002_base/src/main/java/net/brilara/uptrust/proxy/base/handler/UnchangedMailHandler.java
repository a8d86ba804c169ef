/*
 * Leaves the message untouched and only traces it through MessageUtil, using the logger given at
 * construction.
 */
package net.brilara.uptrust.proxy.base.handler;

import jakarta.mail.internet.MimeMessage;

import java.util.Map;

import net.brilara.cryptography.util.MessageUtil;

import org.slf4j.Logger;

public class UnchangedMailHandler implements IMailHandler {
	/**
	 * Shared instance built with the no-argument constructor, so it carries a null logger.
	 */
	public static final UnchangedMailHandler SINGLETON = new UnchangedMailHandler();
	
	private final Logger log;
	
	public UnchangedMailHandler() {
		this(null);
	}
	
	public UnchangedMailHandler(Logger log) {
		this.log = log;
	}
	
	@Override
	public void handleMessage(MimeMessage msg, Map<String, Object> context) {
		MessageUtil.trace(msg, "Message unchanged:\n", log);
	}
}
