/*
 * Forwards MAIL FROM upstream and records the sender for the transaction. On an inbound connection
 * with an SRS service, the forwarded arguments carry the SRS-encoded sender, or the original one
 * when encoding fails. The reply is always relayed, but only a 250 stores the sender.
 */
package net.brilara.uptrust.proxy.smtp.handler;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import javax.inject.Inject;

import net.brilara.uptrust.proxy.smtp.request.ProxyRequest;
import net.brilara.uptrust.proxy.smtp.response.ProxyResponse;
import net.brilara.uptrust.service.IUptrustService;
import net.brilara.uptrust.service.srs.ISrsService;

import org.apache.commons.lang3.Strings;
import org.apache.james.core.MaybeSender;
import org.apache.james.protocols.api.ProtocolSession;
import org.apache.james.protocols.smtp.SMTPSession;

public class MailProxyHandler extends AProxyHandler {

	private static final Collection<String> COMMANDS = Collections.singleton("MAIL");

	static boolean isValidResponse(final String respCode) {
		return "250".equals(respCode);
	}

	private final ISrsService srsService;

	@Inject
	public MailProxyHandler(final IUptrustService service) {
		this.srsService = service.getSrsService();
	}

	@Override
	public Collection<String> getImplCommands() {
		return COMMANDS;
	}

	@Override
	protected void doHandle(final ProxyData data) throws IOException {
		final MaybeSender address = parseAddress(data.request.getArguments());
		final ProxyRequest request = this.doSrs(data) ? this.createSrsRequest(data.request, address, this.createSrsEmail(address)) : data.request;
		final ProxyResponse response = data.proxy.send(request);

		data.response = response.toResponse();

		if (!isValidResponse(response.getResponseCode())) {
			return;
		}

		// The stored sender is the parsed original, not the rewritten one sent upstream.
		data.session.setAttachment(SMTPSession.SENDER, address, ProtocolSession.State.Transaction);
	}

	private boolean doSrs(final ProxyData data) {
		return data.session.isInboundConnection() && this.srsService != null;
	}

	private ProxyRequest createSrsRequest(final ProxyRequest req, final MaybeSender orgSender, final String srsEmail) {
		final String arg = req.getArguments();
		// Every occurrence of the sender text is replaced, so other parameters pass through:
		// FROM:<a@b> SIZE=10 keeps SIZE=10, with the encoded address in place of a@b.
		return new ProxyRequest(req.getActualCommand(), arg.replace(orgSender.asString(), srsEmail));
	}

	private String createSrsEmail(final MaybeSender sender) {
		final ISrsService.SrsResult result = this.srsService.srsEncoding(sender.asString());
		return result.isSuccess() ? result.getSrsEmail() : result.getOrgEmail();
	}

	private MaybeSender parseAddress(final String arguments) {
		String str = arguments;
		if (Strings.CI.startsWith(str, "from:")) {
			str = str.substring(5);
		}

		final int bracketsOpen = str.indexOf('<');
		final int bracketsClosed = str.indexOf('>');
		if (bracketsOpen != -1 && bracketsClosed != -1) {
			str = str.substring(bracketsOpen + 1, bracketsClosed);
		}

		final int routing = str.indexOf(':');
		if (routing != -1) {
			str = str.substring(routing + 1);
		}

		return MaybeSender.getMailSender(str.strip());
	}

}
