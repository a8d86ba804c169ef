package net.brilara.uptrust.proxy.smtp.handler;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.uptrust.proxy.base.handler.EProcessingBehaviour;
import net.brilara.uptrust.proxy.base.handler.HandleResult;
import net.brilara.uptrust.proxy.base.handler.IComplexMailHandler;
import net.brilara.uptrust.proxy.base.proxy.IProxy;
import net.brilara.uptrust.proxy.smtp.handler.dispatcher.ProxyCommandDispatcher;
import net.brilara.uptrust.proxy.smtp.handler.dispatcher.ProxyCommandDispatcherAware;
import net.brilara.uptrust.proxy.smtp.proxy.IProxySmtpSession;
import net.brilara.uptrust.proxy.smtp.request.ProxyRequest;
import net.brilara.uptrust.proxy.smtp.response.ProxyResponse;
import net.brilara.uptrust.service.EResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.james.core.MailAddress;
import org.apache.james.core.MaybeSender;
import org.apache.james.protocols.api.BaseRequest;
import org.apache.james.protocols.api.ProtocolSession;
import org.apache.james.protocols.api.ProtocolSession.AttachmentKey;
import org.apache.james.protocols.api.ProtocolSession.State;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.api.handler.LineHandler;
import org.apache.james.protocols.smtp.SMTPResponse;
import org.apache.james.protocols.smtp.SMTPRetCode;
import org.apache.james.protocols.smtp.SMTPSession;
import org.apache.james.protocols.smtp.dsn.DSNStatus;

/**
 * Definition of a proxy handler for the DATA command.
 */
public class DataProxyHandler extends AProxyHandler implements ProxyCommandDispatcherAware {

    /**
     * Data holder class for the values taken from the session.
     */
    private static final class SessionData {
        public SessionData(final IProxySmtpSession session) {
            this.session = session;
            this.from = getFrom(session);
            this.recipients = getRecipients(session);
            this.mailData = getMailData(session);
            this.proxy = getProxy(session);
            this.checkDkim = getCheckDkim(session);
            this.checkSpf = getCheckSpf(session);
            this.remoteIp = getRemoteIp(session);
            this.remoteHost = getRemoteHost(session);
        }

        private Address getFrom(final IProxySmtpSession session) {
            final Optional<MaybeSender> senderAttachment =
                session.getAttachment(SMTPSession.SENDER, State.Transaction);
            if (senderAttachment.isEmpty()) {
                throw new RuntimeException(
                    "\"" + SMTPSession.SENDER.asString() + "\" has not been filled.");
            }
            final MaybeSender maybeSender = senderAttachment.get();
            if (maybeSender.isNullSender()) {
                return null;
            }
            final Optional<InternetAddress> address = maybeSender.get().toInternetAddress();
            if (address.isEmpty()) {
                throw new RuntimeException(
                    "\"" + SMTPSession.SENDER.asString() + "\" could not be parsed.");
            }
            return address.get();
        }

        private Set<Address> getRecipients(final IProxySmtpSession session) {
            final Optional<List<MailAddress>> rcptAttachment =
                session.getAttachment(SMTPSession.RCPT_LIST, State.Transaction);
            if (rcptAttachment.isEmpty()) {
                throw new RuntimeException(
                    "\"" + SMTPSession.RCPT_LIST.asString() + "\" has not been filled.");
            }
            return rcptAttachment.get().stream()
                .flatMap(ma -> ma.toInternetAddress().stream())
                .collect(Collectors.toUnmodifiableSet());
        }

        private byte[] getMailData(final IProxySmtpSession session) {
            final Optional<ByteArrayOutputStream> mailAttachment =
                session.getAttachment(DATA_PAYLOAD_KEY, State.Transaction);
            if (mailAttachment.isEmpty()) {
                throw new RuntimeException(
                    "\"" + DATA_PAYLOAD_KEY.asString() + "\" has not been filled.");
            }
            return mailAttachment.get().toByteArray();
        }

        private IProxy<ProxyRequest, ProxyResponse> getProxy(final IProxySmtpSession session) {
            return session.getProxy();
        }

        private boolean getCheckDkim(final IProxySmtpSession session) {
            return session.isInboundConnection();
        }

        private boolean getCheckSpf(final IProxySmtpSession session) {
            return session.isInboundConnection();
        }

        private String getRemoteIp(final IProxySmtpSession session) {
            return session.getRemoteAddress().getAddress().getHostAddress();
        }

        private String getRemoteHost(final IProxySmtpSession session) {
            return session
                .<String>getAttachment(SMTPSession.CURRENT_HELO_NAME, State.Connection).orElse(null);
        }

        public final IProxySmtpSession session;
        public final Address from;
        public final Set<Address> recipients;
        public final byte[] mailData;
        public final IProxy<ProxyRequest, ProxyResponse> proxy;
        public final boolean checkDkim;
        public final boolean checkSpf;
        public final String remoteIp;
        public final String remoteHost;
    }

    /**
     * Response for no recipients.
     */
    private static final Response NO_RECIPIENT = new SMTPResponse("503",
        DSNStatus.getStatus(DSNStatus.PERMANENT, "5.0") + " No recipients specified").immutable();

    /**
     * Response for no sender.
     */
    private static final Response NO_SENDER = new SMTPResponse("503",
        DSNStatus.getStatus(DSNStatus.PERMANENT, "5.0") + " No sender specified").immutable();

    /**
     * Response for an unexpected argument for the DATA command.
     */
    private static final Response UNEXPECTED_ARG = new SMTPResponse("500",
        DSNStatus.getStatus(DSNStatus.PERMANENT, "5.4")
            + " Unexpected argument provided with DATA command")
                .immutable();

    /**
     * Response for the case we are ready to get the message data.
     */
    private static final Response DATA_READY = new SMTPResponse(SMTPRetCode.DATA_READY, "Ok Send data ending with <CRLF>.<CRLF>").immutable();

    /**
     * The DATA command definition.
     */
    private static final Collection<String> COMMANDS = Collections.singleton("DATA");

    /**
     * The name of the session key for the message data.
     */
    private static final ProtocolSession.AttachmentKey<ByteArrayOutputStream> DATA_PAYLOAD_KEY = AttachmentKey.of("dataPayload", ByteArrayOutputStream.class);

    /**
     * The mail sessions required to create the {@link MimeMessage} objects.
     */
    private final Session mailSession;

    /**
     * The mail handler.
     */
    private final IComplexMailHandler mailHandler;

    /**
     * The command dispatcher of the SMTP proxy. It is needed to send the MAIL FROM and RCPT TO
     * commands.
     */
    private ProxyCommandDispatcher commandDispatcher;

    /**
     * Creates a new instance of the {@link DataProxyHandler} class.
     *
     * @param mailSession The mail session for creation of {@link MimeMessage} objects.
     * @param mailHandler The mail handler.
     */
    @Inject
    public DataProxyHandler(final Session mailSession,
        @Named("smtpOutgoingMailHandler") final IComplexMailHandler mailHandler) {
        this.mailSession = mailSession;
        this.mailHandler = mailHandler;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.apache.james.protocols.api.handler.CommandHandler#getImplCommands()
     */
    @Override
    public Collection<String> getImplCommands() {
        return COMMANDS;
    }

    /**
     * Returns the command dispatcher.
     *
     * @return The command dispatcher.
     */
    private ProxyCommandDispatcher getProxyCommandDispatcher() {
        return commandDispatcher;
    }

    /*
     * (non-Javadoc)
     *
     * @see net.brilara.uptrust.proxy.smtp.handler.dispatcher.ProxyCommandDispatcherAware# setProxyCommandDispatcher(net.brilara.uptrust.proxy.smtp.handler.dispatcher. ProxyCommandDispatcher)
     */
    @Override
    public void setProxyCommandDispatcher(final ProxyCommandDispatcher commandDispatcher) {
        this.commandDispatcher = commandDispatcher;
    }

    /*
     * (non-Javadoc)
     *
     * @see net.brilara.uptrust.proxy.smtp.handler.AProxyHandler#doHandle(net.brilara.uptrust.proxy.smtp.handler.AProxyHandler.ProxyData)
     */
    @Override
    protected void doHandle(final ProxyData data) throws IOException {
        if (!StringUtils.isBlank(data.request.getArguments())) {
            data.response = UNEXPECTED_ARG;
        } else if (data.session.getAttachment(SMTPSession.SENDER, State.Transaction).isEmpty()) {
            data.response = NO_SENDER;
        } else if (!data.session.getAttachment(SMTPSession.RCPT_LIST, State.Transaction).isEmpty()
            && !data.session.getAttachment(SMTPSession.RCPT_LIST, State.Transaction).get()
                .isEmpty()) {
            data.response = DATA_READY;
        } else {
            data.response = NO_RECIPIENT;
        }
    }

    @Override
    protected Optional<LineHandler<IProxySmtpSession>> getClientFollowupHandler(
        final ProxyData data) {
        if (!data.response.getRetCode().equals(SMTPRetCode.DATA_READY)) {
            return Optional.empty();
        }
        data.session.setAttachment(DATA_PAYLOAD_KEY, new ByteArrayOutputStream(4096),
            State.Transaction);
        return Optional.of((session, buffer) -> collectData(session, buffer));
    }

    /**
     * Collects the mail data.
     *
     * @param session The protocol session.
     * @param buffer The received data.
     *
     * @return Response to send to MUA or {@code null} if more data to follow. In case of {@code
     *     null} is returned, this method will be called again with the next received bytes.
     */
    private Response collectData(final IProxySmtpSession session, final ByteBuffer buffer) {
        if (log.isTraceEnabled()) {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            addRemainingData(buffer, os);
            buffer.rewind();
            log.trace("Mail data received: {}", os.toString(Constants.ASCII_CHARSET));
        }

        final ByteArrayOutputStream payload = session
            .getAttachment(DATA_PAYLOAD_KEY, State.Transaction).get();
        Response response = null;
        final byte b = buffer.get();
        if (b == '.' && buffer.remaining() == 2) {
            final SessionData sessionData = new SessionData(session);
            session.popLineHandler();
            response = processAllData(sessionData);
            // After processing: split deliveries send MAIL and RCPT again, which store sender and recipients.
            session.resetState();
            log.debug("Proxy response (to MUA): {}", response);
        } else if (b == '.' && buffer.get() == '.') {
            buffer.rewind();
            buffer.get();
            addRemainingData(buffer, payload);
        } else {
            buffer.rewind();
            addRemainingData(buffer, payload);
        }
        return response;
    }

    /**
     * Appends remaining (all) data of the buffer to the output stream.<br>
     * <strong>The byte buffer will be empty as result of this call!</strong>
     *
     * @param from The byte buffer with the remaining data.
     * @param to The output stream to append the data to.
     */
    private void addRemainingData(final ByteBuffer from, final ByteArrayOutputStream to) {
        while (from.hasRemaining()) {
            to.write(from.get());
        }
    }

    /**
     * Process all data.
     *
     * @param data The session data instance.
     *
     * @return The response to send to the MUA.
     */
    private Response processAllData(final SessionData data) {
        log.trace("Received full message, preparing to send message.");
        HandleResult handleResult;
        try {
            handleResult = processMailHandler(data);
        } catch (final MessagingException ex) {
            log.error("Could not parse mail data. Error message: " + ex.getMessage(), ex);
            return new SMTPResponse(SMTPRetCode.LOCAL_ERROR, "Internal error. Could not parse mail data.");
        }
        final List<Map<String, Object>> processedMessages = handleResult.getResultData();
        log.debug("Processed messages: {}", processedMessages);

        if (handleResult.getProcessingBehaviour() == EProcessingBehaviour.ABORT) {
            // The processed messages are only used to report failed recipients.
            return abortDataHandler(data, processedMessages);
        } else if (handleResult.getProcessingBehaviour() == EProcessingBehaviour.IGNORE) {
            return allAlreadyProcessed(data);
        } else if (processedMessages.size() == 1) {
            // Fast path. We only have to send a simple message.
            @SuppressWarnings("unchecked")
            final Collection<Address> filteredRecipients =
                (Collection<Address>) processedMessages.get(0).get("addresses");
            // If filtered recipients is null, we will send to the user requested recipients. If not
            // null, this will be the new recipients to send for.
            if (filteredRecipients == null || filteredRecipients.containsAll(data.recipients)) {
                return processSingleMessage((MimeMessage) processedMessages.get(0).get("message"),
                    data);
            }
        }
        // Several messages, or a single message whose recipients differ from the requested ones.
        return processMultiMessage(processedMessages, data);
    }

    /**
     * Runs the mail handler on the message, or wraps the unchanged message if no handler is set.
     *
     * @param data The session data instance.
     *
     * @return The result of the plugin processing.
     *
     * @throws MessagingException The mail data could not be parsed.
     */
    private HandleResult processMailHandler(final SessionData data) throws MessagingException {
        log.trace("Processing data.");
        final MimeMessage msg = createMimeMessage(data);
        if (mailHandler != null) {
            final Map<String, Object> context = new HashMap<>();
            context.put("requiredProtectionAddresses", data.recipients);
            context.put("optionalProtectionAddresses",
                data.from == null ? Collections.emptySet() : Collections.singleton(data.from));
            context.put("verifyDKIM", data.checkDkim);
            context.put("verifySPF", data.checkSpf);
            context.put("clientIpAddr", data.remoteIp);
            context.put("clientHostAddr", data.remoteHost);
            context.put("senderAddress", data.from);

            return mailHandler.handleMessage(msg, context);
        }

        final Map<String, Object> result = new HashMap<>();
        result.put("message", msg);
        result.put("outcome", EResult.SUCCESS);
        result.put("processingBehaviour", EProcessingBehaviour.CONTINUE);
        result.put("cryptography", ECryptographyType.NONE);
        result.put("addresses", data.recipients);
        return new HandleResult(Collections.singletonList(result));
    }

    /**
     * Creates a MIME message object with the data from the session.
     *
     * @param data The session data instance.
     * @return The requested MIME message object.
     * @throws MessagingException The mail data could not be parsed.
     */
    private MimeMessage createMimeMessage(final SessionData data) throws MessagingException {
        return new MimeMessage(mailSession,
            new ByteArrayInputStream(data.mailData, 0, data.mailData.length - 2));
    }

    /**
     * Inform the remote SMTP server to abort the sending of the message.
     *
     * @param data The session data instance.
     * @param processedMessages The list of messages processed by external plug-ins. The list is
     *     utilized to fetch the addresses in case of errors.
     *
     * @return The response for the client. It will contain an information about failed delivery for
     *     messages that were rejected.
     */
    private Response abortDataHandler(final SessionData data,
        final List<Map<String, Object>> processedMessages) {
        log.info("Delivery of messages aborted.");
        try {
            final ProxyResponse resetResponse = data.proxy.send(new ProxyRequest("RSET", null));
            log.debug("Reset response: {}", resetResponse);
        } catch (final IOException ex) {
            log.error("Error communicating with server at \"" + data.proxy.getAddress()
                + "\". Error message: " + ex.getMessage(), ex);
            return PROXY_SEND_FAILURE_RESPONSE;
        }

        for (final Map<String, Object> map : processedMessages) {
            if (map.get("outcome") == EResult.FAILURE) {
                @SuppressWarnings("unchecked")
                final Collection<Address> addresses = (Collection<Address>) map.get("addresses");
                return new SMTPResponse(SMTPRetCode.TRANSACTION_FAILED,
                    "5.7.1 Rejected by policy due to encryption failure for recipient(s): "
                        + StringUtils.join(addresses, ','));
            }
        }
        return new SMTPResponse(SMTPRetCode.TRANSACTION_FAILED, "Delivery aborted.");
    }

    /**
     * Returns an ok and delivered message response if all processing plugins already send the message to all recipients.
     *
     * @param data The session data instance.
     * @return The response for the client.
     */
    private Response allAlreadyProcessed(final SessionData data) {
        log.info("All recipients handled by delivery plugin.");
        try {
            final ProxyResponse resetResponse = data.proxy.send(new ProxyRequest("RSET", null));
            log.debug("Reset response: {}", resetResponse);
        } catch (final IOException ex) {
            log.error("Error communicating with server at \"" + data.proxy.getAddress()
                + "\". Error message: " + ex.getMessage(), ex);
            return PROXY_SEND_FAILURE_RESPONSE;
        }
        return new SMTPResponse(SMTPRetCode.MAIL_OK, "Message delivered.");
    }

    /**
     * Processes a single message that should be send.<br>
     * The message is the result of the mail handler invocation, resulting in only one message that
     * needs to be sent.
     *
     * @param msg The MIME message to send.
     * @param data The session data instance.
     *
     * @return The response from the remote server or an error.
     */
    private Response processSingleMessage(final MimeMessage msg, final SessionData data) {
        log.trace("Processing single message.");
        final String dataToSend;
        try {
            dataToSend = encodeMessageForSmtp(msg, data.mailData.length * 2);
        } catch (IOException | MessagingException ex) {
            log.error("Could not write mail data. Error message: " + ex.getMessage(), ex);
            return new SMTPResponse(SMTPRetCode.LOCAL_ERROR, "Internal error. Could not write mail data.");
        }
        try {
            final ProxyResponse response = sendMessage(dataToSend, data.proxy);
            return response.toResponse();
        } catch (final IOException ex) {
            log.error("Error communicating with server at \"" + data.proxy.getAddress()
                + "\". Error message: " + ex.getMessage(), ex);
            return PROXY_SEND_FAILURE_RESPONSE;
        }
    }

    /**
     * Processes multi messages that should be send.<br>
     * The message is the result of the mail handler invocation, resulting in one or multiple messages that
     * needs to be sent.
     *
     * @param messages The list of messages to send.
     * @param data The session data instance.
     *
     * @return The response from the remote server or an error.
     *
     */
    private Response processMultiMessage(final List<Map<String, Object>> messages,
        final SessionData data) {
        log.trace("Processing multi message.");
        Response response;
        try {
            final ProxyResponse resetResponse = data.proxy.send(new ProxyRequest("RSET", null));
            log.debug("Reset response: {}", resetResponse);
            response = null;
        } catch (final IOException ex) {
            log.error("Error communicating with server at \"" + data.proxy.getAddress()
                + "\". Error message: " + ex.getMessage(), ex);
            return PROXY_SEND_FAILURE_RESPONSE;
        }

        try {
            for (final Map<String, Object> msgData : messages) {
                log.debug("Processing message data: {}", msgData);
                if (msgData.getOrDefault("processingBehaviour", EProcessingBehaviour.CONTINUE) != EProcessingBehaviour.CONTINUE) {
                    log.debug("Skipping message data, as processing behaviour is not 'CONTINUE'.");
                    continue;
                }

                final MimeMessage msg = (MimeMessage) msgData.get("message");
                @SuppressWarnings("unchecked") final Collection<Address> recipients = (Collection<Address>) msgData.get("addresses");
                if (msg == null || recipients == null || recipients.isEmpty()) {
                    log.error(
                        "Internal error. Did not get all expected information to send message. Skipping. msg={};recipients={}",
                        msg, recipients);
                    continue;
                }

                final Collection<Address> requestedRecipients =
                    CollectionUtils.retainAll(recipients, data.recipients);
                if (requestedRecipients.isEmpty()) {
                    log.debug(
                        "Messaging sending skipped, as the following recipients are not part of user requested recipients: {}",
                        recipients);
                    continue;
                }
                log.debug("Sending message for: {}", requestedRecipients);
                final String dataToSend = encodeMessageForSmtp(msg, data.mailData.length * 2);
                final Optional<Response> mailResponse = mailFromCmd(data.from, data.session);
                if (mailResponse.isPresent()) {
                    response = mailResponse.get();
                    break;
                }
                final Optional<Response> rcptResponse = rcptToCmd(requestedRecipients, data.session);
                if (rcptResponse.isPresent()) {
                    response = rcptResponse.get();
                    break;
                }
                final ProxyResponse proxyResponse = sendMessage(dataToSend, data.proxy);
                response = proxyResponse.toResponse();
                if (!response.getRetCode().equals(SMTPRetCode.MAIL_OK)) {
                    response = new SMTPResponse(SMTPRetCode.TRANSACTION_FAILED,
                        "Server did not accept DATA command. Response: " + response);
                    break;
                } else {
                    log.debug("Message succesfully sent for: {}", requestedRecipients);
                }
            }
        } catch (final MessagingException ex) {
            log.error("Could not write mail data. Error message: " + ex.getMessage(), ex);
            response = new SMTPResponse(SMTPRetCode.LOCAL_ERROR, "Internal error. Could not write mail data.");
        } catch (final IOException ex) {
            log.error("Error communicating with server at \"" + data.proxy.getAddress()
                + "\". Error message: " + ex.getMessage(), ex);
            response = PROXY_SEND_FAILURE_RESPONSE;
        }

        if (response == null) {
            response = new SMTPResponse(SMTPRetCode.TRANSACTION_FAILED, "No message has been sent.");
        }
        return response;
    }

    /**
     * Creates the message 'From DATA on' including the ending DOT in CRLF.
     *
     * @param msg The message object.
     * @param bufferSize Initial buffer size.
     *
     * @return The message data ready to send.
     *
     * @throws IOException Any IO error.
     * @throws MessagingException Any messaging error.
     */
    private String encodeMessageForSmtp(final MimeMessage msg, final int bufferSize)
        throws IOException, MessagingException {
        log.trace("Encoding message for Sending.");
        final String dataToSend;
        try (ByteArrayOutputStream os = new ByteArrayOutputStream(bufferSize)) {
            msg.writeTo(os);
            dataToSend = os.toString(StandardCharsets.ISO_8859_1);

        }
        log.trace("Message content:\n{}\n", dataToSend);
        // Dot-stuffing of lines starting with a dot
        return dataToSend.replaceAll("\r\n\\.", "\r\n..") + "\r\n.\r\n";
    }

    private Optional<Response> mailFromCmd(final Address from, final IProxySmtpSession session) {
        final Response mailResponse =
            getProxyCommandDispatcher().dispatch(session,
                new BaseRequest("MAIL", "FROM:<" + (from == null ? "" : from) + ">"));
        if (!MailProxyHandler.isValidResponse(mailResponse.getRetCode())) {
            return Optional.of(new SMTPResponse(SMTPRetCode.TRANSACTION_FAILED,
                "Server did not accept MAIL FROM command. Response: " + mailResponse));
        }
        return Optional.empty();
    }

    private Optional<Response> rcptToCmd(final Collection<Address> recipients,
        final IProxySmtpSession session) {
        for (final Address recipient : recipients) {
            final Response rcptResponse =
                getProxyCommandDispatcher().dispatch(session, new BaseRequest("RCPT", "TO:<" + recipient + ">"));
            if (!RcptProxyHandler.isValidResponse(rcptResponse.getRetCode())) {
                return Optional.of(new SMTPResponse(SMTPRetCode.TRANSACTION_FAILED,
                    "Server did not accept RCPT TO command. Response: " + rcptResponse));
            }
        }
        return Optional.empty();
    }

    /**
     * Sends the message for the DATA handler to the remote server.<br>
     * All recipients of the handler will get the message.
     *
     * @param data The data to send.
     * @param proxy The proxy connected to the server.
     * @return The proxy response or the response of the remote SMTP server.
     * @throws IOException Any IO error occurred.
     */
    private ProxyResponse sendMessage(final String data, final IProxy<ProxyRequest, ProxyResponse> proxy) throws IOException {
        log.trace("Sending data command.");
        final ProxyResponse dataResponse = proxy.send(new ProxyRequest("DATA", null));
        if (!dataResponse.getResponseCode().equals(SMTPRetCode.DATA_READY)) {
            return dataResponse;
        }

        log.trace("Sending message data.");
        return proxy.send(new ProxyRequest(data.getBytes(StandardCharsets.ISO_8859_1)));
    }
}
