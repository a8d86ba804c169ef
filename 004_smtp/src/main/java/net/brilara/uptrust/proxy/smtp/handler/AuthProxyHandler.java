package net.brilara.uptrust.proxy.smtp.handler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Optional;

import net.brilara.cryptography.Constants;
import net.brilara.uptrust.proxy.smtp.proxy.IProxySmtpSession;
import net.brilara.uptrust.proxy.smtp.request.ProxyRequest;
import net.brilara.uptrust.proxy.smtp.response.ProxyResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.james.core.Username;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.api.handler.LineHandler;
import org.slf4j.Logger;

/**
 * Relays AUTH and its follow-up lines unchanged to the server. On a 235 reply it allows relaying
 * for the session and records the user name when one could be read from the exchange.
 */
public class AuthProxyHandler extends AProxyHandler {

    private static final Collection<String> COMMANDS = Collections.singleton("AUTH");
    private static final String AUTH_TYPE_PLAIN = "PLAIN";
    private static final String AUTH_TYPE_LOGIN = "LOGIN";
    private static final String AUTH_TYPE_OAUTHBEARER = "OAUTHBEARER";
    private static final String AUTH_TYPE_XOAUTH2 = "XOAUTH2";
    private static final String XOAUTH2_USER_PREFIX = "user=";

    public Collection<String> getImplCommands() {
        return COMMANDS;
    }

    @Override
    protected void doHandle(ProxyData data) throws IOException {
        final ProxyResponse response = data.proxy.send(data.request);
        data.response = response.toResponse();
        
        // The arguments are parsed only after success. Parsing problems are logged and give no
        // user name, never an exception.
        if (isAuthSuccessful(response)) {
            final AuthCommand command = AuthCommand.parse(data.request.getArguments(), log);
            storeAuthenticatedUser(data.session, command.userName);
        }
    }

    @Override
    protected Optional<LineHandler<IProxySmtpSession>> getClientFollowupHandler(ProxyData data) {
        // If the response isn't 334, no continuation is needed from either side.
        if (!"334".equals(data.response.getRetCode())) {
            return Optional.empty();
        }
        // Parsed again because doHandle keeps nothing. Blank arguments give type "" and fall
        // through to the default handler.
        final AuthCommand command = AuthCommand.parse(data.request.getArguments(), log);
        
        switch (command.type) {
            case AUTH_TYPE_PLAIN:
                return Optional.of(new PlainAuthFollowupHandler());
            case AUTH_TYPE_LOGIN:
                // "AUTH LOGIN dXNlcg==" already carried the user name, so the server's 334 asks
                // for the password next.
                if (command.userName.isPresent()) {
                    /* We already have the username (i.e. the auth command contained the user in base64). */
                    return Optional.of(new LoginPasswordFollowupHandler(command.userName.get()));
                } else {
                    /* We have to handle a conversation for sending username and password separately. */
                    return Optional.of(new LoginUsernameFollowupHandler());
                }
            default:
                /* For other supported auth commands we don't know the exact format of auth exchange.
                 * Just quietly fall back to simply forwarding the follow-ups. */
                return Optional.of(new DefaultFollowupHandler());
        }
    }

    private boolean isAuthSuccessful(ProxyResponse response) {
        return "235".equals(response.getResponseCode());
    }
    
    private boolean isContinuation(ProxyResponse response) {
        return "334".equals(response.getResponseCode());
    }
    
    private void storeAuthenticatedUser(IProxySmtpSession session, Optional<String> userName) {
        log.debug("Authenticated user: {}", userName);
        // Relaying is granted on every 235, even when no user name is known. A blank name is not
        // stored.
        session.setRelayingAllowed(true);
        // if we don't have the username, we still can allow relaying (if necessary).
        userName.filter(StringUtils::isNotBlank).map(Username::of).ifPresent(session::setUsername);
    }
    
    /**
     * Transfer aspects of a {@code ByteBuffer} to a {@code String}.
     * 
     * @param session Session holding character set information for transfer
     * @param line Byte buffer for conversion
     * @return {@code String} representing the same data as {@code line}
     */
    private String lineAsString(IProxySmtpSession session, ByteBuffer line) {
        // Reads from the current position up to the limit, which leaves the buffer consumed.
        final byte[] bytes = new byte[line.remaining()];
        line.get(bytes);
        return new String(bytes, session.getCharset());
    }
    
    /**
     * Create ASCII-encoded {@code ProxyRequest} instance.
     * 
     * @param line Line to convert to {@code ProxyRequest}
     * @return ASCII-encoded {@code ProxyRequest} containing {@code line}
     */
    private ProxyRequest lineAsRequest(String line) {
        // Continuation lines are Base64 text, which is plain ASCII.
        return new ProxyRequest(line.getBytes(Constants.ASCII_CHARSET));
    }

    /**
     * Create UTF-8-style String from Base64-encoded string.
     * Surrounding whitespace (e.g. a trailing "\r\n") is trimmed before decoding.
     * 
     * @param string String value to decode from Base64
     * @return Decoded string in UTF-8 charset
     * @throws IllegalArgumentException if {@code string} is not valid Base64 code.
     */
    private static String decodeBase64(final String string) {
        // The Base64 decoder rejects CR LF, so the input is trimmed first. Example: "dXNlcg==\r\n"
        // decodes to "user".
        return new String(Base64.getDecoder().decode(StringUtils.trim(string)), Constants.UTF8_CHARSET);
    }

    /**
     * Extract the username from a PLAIN authentification command.
     * 
     * @param plainAuth Plain authentification command (Base64 encoded)
     * @param log Logger to receive any warn/info/debug messages
     * @return Optional with extracted username
     */
    private static Optional<String> parsePlainUserName(String plainAuth, Logger log) {
        final String userString;
        try {
            userString = decodeBase64(plainAuth);
        } catch (final IllegalArgumentException e) {
            log.info("Could not parse username for PLAIN authentification.");
            log.debug("Received invalid base64 encoded string for PLAIN authentification.", e);
            return Optional.empty();
        }
        // PLAIN carries authzid NUL authcid NUL password. split drops empty tokens, so "\0u1\0pw"
        // gives two segments with the name first, while "adm\0u1\0pw" gives three with the name
        // second.
        final String[] segments = StringUtils.split(userString, '\0');
        if (segments.length >= 3) {
            return Optional.of(segments[1]);
        } else if (segments.length == 2) {
            return Optional.of(segments[0]);
        } else {
            log.info("PLAIN authentification was malformed. Cannot extract username.");
            log.debug("PLAIN authentification seems to be malformed.");
            return Optional.empty();
        }
    }

    /**
     * Extract the username from a LOGIN authentification command.
     * 
     * @param loginAuth The login auth command (Base64 encoded)
     * @param log Logger to receive any warn/info/debug messages
     * @return Optional with extracted username
     */
    private static Optional<String> parseLoginUserName(String loginAuth, Logger log) {
        try {
            return Optional.of(decodeBase64(loginAuth));
        } catch (final IllegalArgumentException e) {
            log.info("Could not parse username for LOGIN authentification.");
            log.debug("Received base64 encoded string for LOGIN authentification: " + loginAuth,
                    e);
            return Optional.empty();
        }
    }

    /**
     * Extract the username from a OAUTH authentification command.
     * 
     * @param oauthAuth Oauth authentification command (Base64 encoded)
     * @param log Logger to receive any warn/info/debug messages
     * @return Optional with extracted username
     */
    private static Optional<String> parseOAuthUsername(String oauthAuth, Logger log) {
        final String oauthString;
        try {
            oauthString = decodeBase64(oauthAuth);
        } catch (final IllegalArgumentException e) {
            log.info("Could not parse username for OAUTH authentification.");
            log.debug("Received invalid base64 encoded string for OAUTH authentification.", e);
            return Optional.empty();
        }
        final String[] segments = StringUtils.split(oauthString, (char) 1);
        // OAUTHBEARER names the user in the authzid of its GS2 header, e.g. "n,a=user,".
        if (segments.length > 0) {
            final String authzid = StringUtils.substringBetween(segments[0], ",a=", ",");
            if (StringUtils.isNotEmpty(authzid)) {
                return Optional.of(authzid.replace("=2C", ",").replace("=3D", "="));
            }
        }
        for (String segment : segments) {
            if (Strings.CI.startsWith(segment, XOAUTH2_USER_PREFIX)) {
                return Optional.of(segment.substring(XOAUTH2_USER_PREFIX.length()));
            }
        }
        log.info("OAUTH authentification was malformed. Cannot extract username.");
        log.debug("OAUTH authentification seems to be malformed.");
        return Optional.empty();
    }

    /**
     * Simple wrapper class for carrying parsed data from authentification command,
     * specifically the used login mechanism and possibly the user name
     * (if it could be parsed or was included in the AUTH command).
     */
    private static final class AuthCommand {
        private final String type;
        private final Optional<String> userName;

        private AuthCommand(String type, Optional<String> userName) {
            this.type = type;
            this.userName = userName;
        }

        /**
         * Parse the command argument from a AUTH command and extract the authentification type
         * as well as potentially the username (contained in the PLAIN and OAUTH approaches).
         * 
         * @param authArguments full argument from AUTH command (mechanism + possibly base64-encoded
         *        username depending on mechanism)
         * @param log logger for any warn/info messages
         * @return AuthCommand wrapping the mechanism and username (if available)
         */
        private static AuthCommand parse(String authArguments, Logger log) {
            // Without a mechanism the result is type "" with no name, so callers never see a null
            // type.
            if (StringUtils.isBlank(authArguments)) {
                return new AuthCommand("", Optional.empty());
            }
            // A limit of 2 keeps the initial response whole even if it contains spaces.
            final String[] split = StringUtils.split(authArguments, " ", 2);
            // Locale.US keeps upper-casing independent of the default locale, so "login" always
            // matches "LOGIN".
            final String type = split[0].toUpperCase(Locale.US);
            final Optional<String> username =
                    parseUsername(type, split.length > 1 ? split[1] : null, log);
            return new AuthCommand(type, username);
        }

        private static Optional<String> parseUsername(String type, String initialResponse,
                Logger log) {
            // Without an initial response, the name can only arrive in a later line, if at all.
            if (StringUtils.isBlank(initialResponse)) {
                return Optional.empty();
            }
            switch (type) {
                case AUTH_TYPE_PLAIN:
                    return parsePlainUserName(initialResponse, log);
                case AUTH_TYPE_LOGIN:
                    return parseLoginUserName(initialResponse, log);
                case AUTH_TYPE_OAUTHBEARER:
                case AUTH_TYPE_XOAUTH2:
                    return parseOAuthUsername(initialResponse, log);
                default:
                    return Optional.empty();
            }
        }
    }

    /*
     * === Line Handlers ===
     */

    /**
     * Simple line handler that forces forwarding the line data to the proxied SMTP server.
     * The server's response will then be sent back to the calling MUA.
     */
    private final class PlainAuthFollowupHandler implements LineHandler<IProxySmtpSession> {

        @Override
        public Response onLine(IProxySmtpSession session, ByteBuffer line) {
            // Each handler pops itself first, so it handles exactly one line. To continue, a
            // handler must be pushed again.
            session.popLineHandler();
            final String lineString = lineAsString(session, line);
            // The name is read from this line because "AUTH PLAIN" without an initial response
            // gets a 334, and the credentials follow here.
            final Optional<String> username = parsePlainUserName(lineString, log);

            try {
                final ProxyResponse response =
                        session.getProxy().send(lineAsRequest(lineString));
                if (isAuthSuccessful(response)) {
                    storeAuthenticatedUser(session, username);
                }
                return response.toResponse();
            } catch (final IOException e) {
                log.error("Error communicating with server at \"{}\". Error message: {}",
                        session.getProxy().getAddress(), e.getMessage());
                log.debug("Error communicating with server at \"" + session.getProxy().getAddress()
                        + "\".", e);
                // This response ends the session and no handler is pushed, so the exchange stops
                // here.
                return PROXY_SEND_FAILURE_RESPONSE;
            }
        }
    }

    private final class LoginUsernameFollowupHandler implements LineHandler<IProxySmtpSession> {

        @Override
        public Response onLine(IProxySmtpSession session, ByteBuffer line) {
            session.popLineHandler();
            final String lineString = lineAsString(session, line);
            final Optional<String> username = parseLoginUserName(lineString, log);

            try {
                final ProxyResponse response =
                        session.getProxy().send(lineAsRequest(lineString));
                // A 334 here asks for the password. If the user name line was not valid Base64,
                // the default handler still forwards the password, but a success then records no
                // name.
                if (isContinuation(response)) {
                    /* We have to send the password in the next line. */
                    session.pushLineHandler(username.isPresent() ? new LoginPasswordFollowupHandler(username.get()) : new DefaultFollowupHandler());
                }
                return response.toResponse();
            } catch (final IOException e) {
                log.warn("Error communicating with server at \"{}\". Error message: {}",
                        session.getProxy().getAddress(), e.getMessage());
                log.debug("Error communicating with server at \"" + session.getProxy().getAddress()
                        + "\".", e);
                return PROXY_SEND_FAILURE_RESPONSE;
            }
        }
    }

    private final class LoginPasswordFollowupHandler implements LineHandler<IProxySmtpSession> {

        private final String username;

        private LoginPasswordFollowupHandler(final String username) {
            this.username = username;
        }

        @Override
        public Response onLine(IProxySmtpSession session, ByteBuffer line) {
            session.popLineHandler();
            final String lineString = lineAsString(session, line);

            try {
                final ProxyResponse response =
                        session.getProxy().send(lineAsRequest(lineString));
                if (isAuthSuccessful(response)) {
                    storeAuthenticatedUser(session, Optional.of(username));
                }
                return response.toResponse();
            } catch (final IOException e) {
                log.warn("Error communicating with server at \"{}\". Error message: {}",
                        session.getProxy().getAddress(), e.getMessage());
                log.debug("Error communicating with server at \"" + session.getProxy().getAddress()
                        + "\".", e);
                return PROXY_SEND_FAILURE_RESPONSE;
            }
        }
    }

    private final class DefaultFollowupHandler implements LineHandler<IProxySmtpSession> {

        @Override
        public Response onLine(IProxySmtpSession session, ByteBuffer line) {
            session.popLineHandler();
            final String lineString = lineAsString(session, line);

            try {
                final ProxyResponse response =
                        session.getProxy().send(lineAsRequest(lineString));
                // The handler pushes itself again while the server keeps answering 334, so
                // multi-step mechanisms are forwarded line by line until a final reply arrives.
                if (isContinuation(response)) {
                    /* More messages than we thought. Keep going with this handler. */
                    session.pushLineHandler(this);
                } else if (isAuthSuccessful(response)) {
                    storeAuthenticatedUser(session, Optional.empty());
                }
                return response.toResponse();
            } catch (final IOException e) {
                log.warn("Error communicating with server at \"{}\". Error message: {}",
                        session.getProxy().getAddress(), e.getMessage());
                log.debug("Error communicating with server at \"" + session.getProxy().getAddress()
                        + "\".", e);
                return PROXY_SEND_FAILURE_RESPONSE;
            }
        }
    }

}
