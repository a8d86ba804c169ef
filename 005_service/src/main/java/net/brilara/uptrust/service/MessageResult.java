/*
 * Service result that carries the processed message and its ID, which is captured once when the
 * message is set. A missing message forces FAILURE whatever the inherited result says, and the ID
 * is added to the string helper map.
 */
package net.brilara.uptrust.service;

import jakarta.mail.internet.MimeMessage;

import java.util.Map;

import net.brilara.cryptography.util.MessageUtil;

public class MessageResult extends ServiceResult {
	private MimeMessage msg;
	private String msgId;

	public MimeMessage getMessage() {
		return msg;
	}
	public void setMessage(final MimeMessage msg) {
		this.msg = msg;
		this.msgId = MessageUtil.getMessageId(msg);
	}
	public String getMessageId() {
		return msgId;
	}

	@Override
	public EResult getResult() {
		return (getMessage() == null) ? EResult.FAILURE : super.getResult();
	}

	@Override
	protected Map<String, Object> getStringHelper() {
		final Map<String, Object> map = super.getStringHelper();
		map.put("msgId", getMessageId());
		return map;
	}
}
