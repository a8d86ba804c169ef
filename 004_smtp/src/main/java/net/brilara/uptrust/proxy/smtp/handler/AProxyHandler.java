package net.brilara.uptrust.proxy.smtp.handler;

import java.io.IOException;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import net.brilara.uptrust.proxy.base.proxy.IProxy;
import net.brilara.uptrust.proxy.smtp.proxy.IProxySmtpSession;
import net.brilara.uptrust.proxy.smtp.request.ProxyRequest;
import net.brilara.uptrust.proxy.smtp.response.ProxyResponse;

import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.api.handler.CommandHandler;
import org.apache.james.protocols.api.handler.LineHandler;
import org.apache.james.protocols.smtp.SMTPResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for handlers that relay one client SMTP command to the remote server through the session's
 * proxy. Subclasses override doHandle and getClientFollowupHandler, while onCommand keeps the
 * connection and STARTTLS checks in one place.
 */
public abstract class AProxyHandler implements CommandHandler<IProxySmtpSession> {
    
    /**
     * Both failure responses set endSession, so the session closes after they are sent. The
     * missing-response and STARTTLS responses leave it open.
     */
    protected static final SMTPResponse PROXY_SEND_FAILURE_RESPONSE;
    private static final SMTPResponse PROXY_CONNECTION_FAILURE_RESPONSE;
    private static final SMTPResponse MISSING_RESPONSE_RESPONSE = new SMTPResponse("554", "Internal server error. Probably permanent, but want to try again anyway.");
    private static final SMTPResponse ENFORCE_STARTTLS_RESPONSE;
    
    static {
        PROXY_SEND_FAILURE_RESPONSE = new SMTPResponse("554", "Error communicating with server. Terminating session.");
        PROXY_SEND_FAILURE_RESPONSE.setEndSession(true);
        
        PROXY_CONNECTION_FAILURE_RESPONSE = new SMTPResponse("554", "Server not ready to receive requests. Terminating session.");
        PROXY_CONNECTION_FAILURE_RESPONSE.setEndSession(true);
        
        ENFORCE_STARTTLS_RESPONSE = new SMTPResponse("530", "Must issue a STARTTLS command first");
    }
    
    protected final Logger log = LoggerFactory.getLogger(getClass());
    @Getter(value = AccessLevel.PROTECTED)
    @Setter(value = AccessLevel.PROTECTED)
    private boolean ignoreEnforceStartTls;
    
    @Override
    public Response onCommand(IProxySmtpSession session, Request cmd) {
        final ProxyData data = new ProxyData();
        data.request = ProxyRequest.from(cmd);
        data.session = session;
        data.proxy = session.getProxy();
        log.debug("Proxy request (to server): {}", data.request);
        
        // If the proxy is absent and STARTTLS is also enforced, the check below replaces this 554
        // with the 530 response. In either case nothing is forwarded.
        if (data.proxy == null || !data.proxy.isReady()) {
            log.error("Not conntected to remote server at \"{}\".", getProxyAddress(data.proxy));
            data.response = PROXY_CONNECTION_FAILURE_RESPONSE;
        }
        
        if (data.session.isStartTLSSupported()             // STARTTLS is supported by proxy
         && !data.session.isTLSStarted()                   // but currently not active
         && data.session.isStartTLSEnforced()              // but activation of TLS is enforced
         && !isIgnoreEnforceStartTls()) {                 // and is not disabled by subclass
            log.debug("Start TLS not yet activated, but is enforced by session configuration.");
            data.response = ENFORCE_STARTTLS_RESPONSE;
        }
        
        // If an earlier check has already set a response, the command never reaches the server.
        if (data.response == null) {
            try {
                doHandle(data);
                log.debug("Proxy response (to MUA): {}", data.response);
            } catch (final IOException e) {
                log.error("Error communicating with server at \"" + getProxyAddress(data.proxy) + "\". "
                        + "Error message: " + e.getMessage(), e);
                data.response = PROXY_SEND_FAILURE_RESPONSE;
            }
        }
        
        // A subclass may leave the response null. The client then gets a 554 that does not close
        // the session.
        if (data.response == null) {
            log.debug("Handler {} returned null response. Creating default failure response.", getClass().getSimpleName());
            data.response = MISSING_RESPONSE_RESPONSE;
        }
        // The code check excludes the missing-response 554, which has no endSession flag. A 530
        // still reaches getClientFollowupHandler, so overrides must check the code themselves.
        if (!data.response.isEndSession() && !data.response.getRetCode().equals("554")) {
            final Optional<LineHandler<IProxySmtpSession>> followup = getClientFollowupHandler(data);
            if (followup.isPresent()) {
                data.session.pushLineHandler(followup.get());
            }
        }
        return data.response;
    }
    
    /**
     * By default the command is forwarded unchanged and the server's reply is handed back as is.
     */
    protected void doHandle(ProxyData data) throws IOException {
        data.response = data.proxy.send(data.request).toResponse();
    }
    
    /**
     * Subclasses can handle a response from the proxy and decide whether the conversation should continue
     * (Usually, when the response code indicates that more commands should follow).
     * 
     * @param data Collection of data for proxy request processing
     * @return Optional wrapping a {@code LineHandler} that should follow in the queue.
     */
    protected Optional<LineHandler<IProxySmtpSession>> getClientFollowupHandler(ProxyData data) {
        return Optional.empty();
    }
    
    /**
     * Wrapper that holds all data during processing a request.<br/>
     * Objects of this type can be passed as parameters, instead of having a long list of individual ones.
     * It also allows to pass along a response object. Method may return nothing and communicate via this object.
     */
    public static class ProxyData {
        public IProxy<ProxyRequest, ProxyResponse> proxy;
        public ProxyRequest request;
        public IProxySmtpSession session;
        public Response response;
    }
    
    /**
     * Used only in log messages, so a missing proxy prints "N/A" instead of failing.
     */
    private Object getProxyAddress(IProxy<?, ?> proxy) {
        return proxy == null ? "N/A" : proxy.getAddress();
    }
}
