/*
 * Answers a client's EHLO from the upstream server's reply. The HELO mode and name are stored on
 * the connection, and the upstream reply is fetched once per connection and cached. A 250 reply
 * then has its capability lines rewritten for the client. getServerResponse calls ehloWithServer
 * only when nothing is cached. handleCapabilities filters AUTH, CHUNKING and STARTTLS through
 * removeCapability and addCapability, which keep the multiline form: a hyphen after the code on
 * every line but the last, and a space on the last.
 */
package net.brilara.uptrust.proxy.smtp.handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.brilara.uptrust.proxy.base.proxy.ETransportSecurity;
import net.brilara.uptrust.proxy.base.proxy.IProxy;
import net.brilara.uptrust.proxy.smtp.proxy.IProxySmtpSession;
import net.brilara.uptrust.proxy.smtp.proxy.SmtpProxy;
import net.brilara.uptrust.proxy.smtp.request.ProxyRequest;
import net.brilara.uptrust.proxy.smtp.response.ProxyResponse;

import org.apache.commons.lang3.Strings;
import org.apache.james.protocols.api.ProtocolSession;
import org.apache.james.protocols.smtp.SMTPSession;

public class EhloProxyHandler extends AProxyHandler {

	private static final Collection<String> COMMANDS = Collections.singleton("EHLO");
	private static final String EHLO_SUCCESS_CODE = "250";
	private static final String AUTH_CAPABILITY = "AUTH";
	private static final String CHUNKING_CAPABILITY = "CHUNKING";
	private static final String START_TLS_CAPABILITY = "STARTTLS";

	/**
	 * Holds the raw upstream reply before any rewriting, so a later EHLO on the same connection is
	 * rewritten again against the session's current TLS state.
	 */
	private static final ProtocolSession.AttachmentKey<ProxyResponse> EHLO_RESPONSE_KEY =
		ProtocolSession.AttachmentKey.of("ehloResponse", ProxyResponse.class);

	public EhloProxyHandler() {
		this.setIgnoreEnforceStartTls(true);
	}

	@Override
	public Collection<String> getImplCommands() {
		return COMMANDS;
	}

	@Override
	protected void doHandle(final ProxyData data) throws IOException {
		data.session.setAttachment(SMTPSession.CURRENT_HELO_MODE, "EHLO", ProtocolSession.State.Connection);
		data.session.setAttachment(SMTPSession.CURRENT_HELO_NAME, data.request.getArguments(), ProtocolSession.State.Connection);

		var response = getServerResponse(data);
		if (isEhloSuccess(response.getResponseCode())) {
			response = handleCapabilities(response, data.session);
		}
		data.response = response.toResponse();
	}

	private ProxyResponse getServerResponse(final ProxyData data) throws IOException {
		// reuse a response already stored for this connection
		Optional<ProxyResponse> storedResponse = data.session.getAttachment(EHLO_RESPONSE_KEY, ProtocolSession.State.Connection);
		if (storedResponse.isPresent()) {
			return storedResponse.get();
		}

		// no stored response available, ask the server and remember its answer
		var response = this.ehloWithServer(data.request, data.proxy);
		// Any reply is stored, a non-250 one included, so later EHLO commands on this connection
		// reuse it without contacting the server.
		data.session.setAttachment(EHLO_RESPONSE_KEY, response, ProtocolSession.State.Connection);
		return response;
	}

	private ProxyResponse ehloWithServer(final ProxyRequest request, final IProxy<ProxyRequest, ProxyResponse> proxy) throws IOException {
		var response = proxy.send(request);

		if (!isEhloSuccess(response.getResponseCode())) {
			return response;
		}

		// The upstream link is upgraded only after a 250 and only for an SmtpProxy set to
		// START_TLS. EHLO is then sent again, and that second reply is the one returned and
		// cached.
		if (proxy instanceof SmtpProxy smtpProxy
			&& smtpProxy.getTransportSecurity() == ETransportSecurity.START_TLS) {
			smtpProxy.startTls();
			response = proxy.send(request);
		}

		return response;
	}

	private boolean isEhloSuccess(final String respCode) {
		return EHLO_SUCCESS_CODE.equals(respCode);
	}

	private ProxyResponse handleCapabilities(final ProxyResponse response, final IProxySmtpSession session) {
		String[] lines = response.getLines();

		// AUTH lines are dropped while STARTTLS is enforced and TLS has not yet started on the
		// session.
		lines = this.handleAuth(lines, session.isStartTLSEnforced() && !session.isTLSStarted());
		lines = this.handleChunking(lines);
		// STARTTLS is offered only while the session supports it and TLS has not started;
		// otherwise it is removed, as in the reply to an EHLO after the upgrade.
		lines = this.handleStartTls(lines, session.isStartTLSSupported() && !session.isTLSStarted());

		return new ProxyResponse(lines);
	}

	private String[] handleAuth(final String[] lines, final boolean remove) {
		// Matches, case-insensitively, a continuation line such as 250-AUTH PLAIN or a final line
		// such as 250 AUTH LOGIN.
		final String toFindMiddleCapa = "-" + AUTH_CAPABILITY + " ";
		final String toFindEndCapa = " " + AUTH_CAPABILITY + " ";
		return remove ? this.removeCapability(lines, l -> Strings.CI.containsAny(l, toFindMiddleCapa, toFindEndCapa)) : lines;
	}

	private String[] handleChunking(final String[] lines) {
		return this.removeCapability(lines, l -> Strings.CI.endsWith(l, CHUNKING_CAPABILITY));
	}

	private String[] handleStartTls(final String[] lines, final boolean supported) {
		return supported ? this.addCapability(lines, START_TLS_CAPABILITY) : this.removeCapability(lines, l -> Strings.CI.endsWith(l, START_TLS_CAPABILITY));
	}

	/**
	 * Returns the input unchanged when a line already ends with the capability; otherwise it
	 * inserts the capability as the second line, using the first line's four-character prefix.
	 * Example: ["250 host"] becomes ["250 host", "250 STARTTLS"], and then the first line is
	 * changed to "250-host". Expects at least one line of four or more characters.
	 */
	private String[] addCapability(final String[] lines, final String capability) {
		final List<String> adjustedLines = new ArrayList<>(lines.length + 1);
		for (final String line : lines) {
			if (Strings.CI.endsWith(line, capability)) {
				return lines;
			} else {
				adjustedLines.add(line);
			}
		}

		adjustedLines.add(1, adjustedLines.get(0).substring(0, 4) + capability);

		if (adjustedLines.size() == 2) {
			// make sure there is a multiline response
			String firstLine = adjustedLines.get(0);
			firstLine = firstLine.substring(0, 3) + "-" + firstLine.substring(4);
			adjustedLines.set(0, firstLine);
		}

		return adjustedLines.toArray(new String[adjustedLines.size()]);
	}

	private String[] removeCapability(final String[] lines, final Predicate<String> toFind) {
		final List<String> adjustedLines = new ArrayList<>(lines.length);

		boolean found = false;
		for (final String line : lines) {
			if (toFind.test(line)) {
				found = true;

				// A matched line with a space after the code was the last line, so the previous
				// kept line becomes final: ["250-host", "250-SIZE", "250 CHUNKING"] gives
				// ["250-host", "250 SIZE"].
				if (line.charAt(3) == ' ') {
					// the removed line ended the reply, so mark the new last line as final
					String lastLine = adjustedLines.get(adjustedLines.size() - 1);
					lastLine = lastLine.substring(0, 3) + " " + lastLine.substring(4);
					adjustedLines.set(adjustedLines.size() - 1, lastLine);
				}
			} else {
				adjustedLines.add(line);
			}
		}

		return found ? adjustedLines.toArray(new String[adjustedLines.size()]) : lines;
	}

}
