package net.brilara.uptrust.proxy.imap.processor;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.BitSet;
import java.util.Optional;

import net.brilara.cryptography.Constants;
import net.brilara.uptrust.proxy.imap.request.AuthenticateProxyRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.james.imap.api.Tag;
import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapLineHandler;
import org.apache.james.imap.api.process.ImapProcessor;
import org.apache.james.imap.api.process.ImapSession;
import org.apache.james.util.MDCBuilder;

/**
 * This processor simply delegates any authentication request (like
 * {@code AUTHENTICATE PLAIN}, {@code AUTHENTICATE XOAUTH2} and similar) to a
 * {@link net.brilara.uptrust.proxy.imap.ProxyImapServer}.
 */
public class AuthenticateProxyProcessor extends ProxyProcessor<AuthenticateProxyRequest> {

    /** The {@link ImapSession} attribute value of the authenticated user, if any */
    public static final String AUTHENTICATED_USER_KEY = AuthenticateProxyProcessor.class.getSimpleName() + ".AuthUser";
    /** The authentication type 'plain' */
    private static final String AUTH_TYPE_PLAIN = "PLAIN";
    /** The authentication type 'OAUTHBEARER' */
    private static final String AUTH_TYPE_OAUTHBEARER = "OAUTHBEARER";
    /** The authentication type 'XOAUTH2' */
    private static final String AUTH_TYPE_XOAUTH2 = "XOAUTH2";

    /**
     * Creates a new processor
     *
     * @param statusResponseFactory for creating {@link StatusResponse}
     * @param next                  The next processor to forward the response to
     *                              after this processor is done
     */
    public AuthenticateProxyProcessor( final StatusResponseFactory statusResponseFactory, final ImapProcessor next ) {
        super( AuthenticateProxyRequest.class, statusResponseFactory, next );
    }

    /**
     * {@inheritDoc}
     * <p>
     * Stores the authenticated user in case the authentication was successful
     *
     * @see #getUser(ProxyData)
     */
    @Override
    protected void doProcess( final ProxyData<AuthenticateProxyRequest> data ) throws IOException {
        data.session.setAttribute( AUTHENTICATED_USER_KEY, null );

        super.doProcess( data );

        if ( isContinuationResponse( data.response ) ) {
            return;
        } else if ( !isOkResponse( data.response, data.request.getTag() ) ) {
            // authentication was not successful
            return;
        }

        try {
            String user = getUser( data );
            log.debug( "Authenticated user: {}", user );
            data.session.setAttribute( AUTHENTICATED_USER_KEY, user );
        } catch ( Exception e ) {
            log.debug( "Could not extract user information from auth.", e );
        }
    }

    /**
     * Tries to extract the user information depending on the authentication
     * type
     *
     * @param data The current data
     * @return the found user information, or {@code null}
     */
    private String getUser( final ProxyData<AuthenticateProxyRequest> data ) {
        if ( data.request.isCommand() ) {
            switch ( data.request.getAuthType() ) {
                case AUTH_TYPE_XOAUTH2:
                case AUTH_TYPE_OAUTHBEARER: return getUserForOauth2( data.request.getInitialData() );
                default: return null;
            }
        } else {
            switch ( data.request.getAuthType() ) {
                case AUTH_TYPE_PLAIN: return getUserForPlainAuth( data.request.getTransferData() );
                default: return null;
            }
        }
    }

    /**
     * The authenticate plain is a two-fold involved request, since the server
     * send the client first a 'continuation' response, then the client will
     * send data/tokens to the server. In this case the {@code data} parameter
     * contains the data/tokens.
     * <p>
     * Since we don't know how long the data is, we need to iterate over each
     * incoming data-chunk until we reach the end of the data, which is
     * indicated with the line ending marked with
     * {@code [CR, LF]} aka {@code [0x0D, 0x0A]}.
     *
     * @return a maybe line handler
     */
    @Override
    protected Optional<ImapLineHandler> getClientFollowupHandler( final ProxyData<AuthenticateProxyRequest> data ) {
        if ( isContinuationResponse( data.response ) ) {
            Optional<ImapLineHandler> result;
            switch ( data.request.getAuthType() ) {
                case AUTH_TYPE_PLAIN:
                    // we need to store the received token data to perform a
                    // 'continuation' until we find the end of the token data
                    final ByteBuffer[] buffer = { ByteBuffer.allocate( 1024 ) };
                    result = Optional.of(
                        ( final ImapSession session, final byte[] dataBytes ) -> {
                            buffer[0] = ensureCapacity( buffer[0], dataBytes.length );
                            handlePlainAuth( session, dataBytes, buffer[0], data.request.getTag(), data.responder );
                        }
                    );
                    break;
                default:
                    // any other authentication type is forwarded as it
                    // arrives
                    result = Optional.of(
                        ( final ImapSession session, final byte[] dataBytes ) -> {
                            handleUnknownAuth(
                                session, dataBytes, data.request.getTag(), data.request.getAuthType(), data.responder
                            );
                        }
                    );
                    break;
            }
            return result;
        } else {
            return super.getClientFollowupHandler( data );
        }
    }

    /**
     * This method will receive the token data from the client. We do not send
     * the data chunks immediately to the server, but store the incoming byte
     * chunks in the given {@link ByteBuffer}, since we need to check if we
     * received the end token, i.e. the line ending marked with
     * {@code [CR, LF]} or {@code [0x0D, 0x0A]}.
     *
     * @param session   The current session
     * @param data      The byte-array from the client
     * @param buffer    The buffer to store all client token data in
     * @param tag       The tag of the initial authenticate plain request
     * @param responder The responder which in fact "sends" the response to
     *                  client
     */
    private void handlePlainAuth( final ImapSession session, final byte[] data, final ByteBuffer buffer, final Tag tag, final ImapProcessor.Responder responder ) {
        buffer.put( data );

        int length = buffer.position();
        if ( length < 2 ) {
            return;
        } else if ( buffer.get( length - 2 ) != 0x0D || buffer.get( length - 1 ) != 0x0A ) {
            return;
        }

        // we received the end of the data - sending data to server
        session.popLineHandler();
        buffer.flip();

        byte[] dataBytes = new byte[length];
        buffer.get( dataBytes );

        final AuthenticateProxyRequest followupRequest = new AuthenticateProxyRequest( tag, AUTH_TYPE_PLAIN, dataBytes );
        doProcess( followupRequest, responder, session );
    }

    /**
     * Returns the given buffer if it has room for {@code extra} more bytes,
     * otherwise a larger buffer holding its content.
     */
    private static ByteBuffer ensureCapacity( final ByteBuffer buffer, final int extra ) {
        if ( buffer.remaining() >= extra ) {
            return buffer;
        }
        final ByteBuffer grown = ByteBuffer.allocate( Math.max( buffer.capacity() * 2, buffer.position() + extra ) );
        buffer.flip();
        grown.put( buffer );
        return grown;
    }

    /**
     * Handles the 'authentication continuation' for any authentication type
     * other than plain, for instance authentication-xoauth2.
     * <p>
     * The data is forwarded to the server as it arrives; the line handler is
     * only removed once the line ending {@code [CR, LF]} was received.
     *
     * @param session    The current session
     * @param dataBytes  The byte-array from the client
     * @param tag        the tag of the initial authenticate request
     * @param authType   the authentication type found in the initial request
     * @param responder  The responder which in fact "sends" the response to
     *                   client
     */
    private void handleUnknownAuth(
        final ImapSession session, final byte[] dataBytes,
        final Tag tag, final String authType, final ImapProcessor.Responder responder
    ) {
        final AuthenticateProxyRequest followupRequest = new AuthenticateProxyRequest( tag, authType, dataBytes );

        if ( dataBytes.length < 2 ) {
            followupRequest.setExpectingServerData( false );
        } else if ( dataBytes[dataBytes.length - 2] != 0x0D || dataBytes[dataBytes.length - 1] != 0x0A ) {
            followupRequest.setExpectingServerData( false );
        } else {
            // ok, so we really did receive the authentication token from
            // client - no more need to handle client lines
            session.popLineHandler();
        }

        doProcess( followupRequest, responder, session );
    }

    /**
     * Extracts the user information from the authentication 'plain' line.
     * <p>
     * The client sends the authorization identity, followed by a NUL
     * character, followed by the authentication identity, followed by a NUL
     * character, followed by the clear-text password.
     *
     * @param arg The authenticate plain data handled in
     *            {@link #doProcess(ProxyData)}.
     * @return the user, or {@code null}
     */
    private String getUserForPlainAuth( final byte[] arg ) {
        // remove [CR, LF] from end
        final byte[] data = new byte[arg.length - 2];
        System.arraycopy( arg, 0, data, 0, data.length );

        byte[] bytesResult = Base64.getDecoder().decode( data );

        // users are separated with 'NUL' character
        final BitSet nulPositions = ArrayUtils.indexesOf( bytesResult, (byte) 0 );
        final int firstNull = nulPositions.nextSetBit( 0 );
        final int nextNull = nulPositions.nextSetBit( firstNull + 1 );

        if ( firstNull == -1 || nextNull == -1 ) {
            log.info( "Authenticate plain appears malformed." );
            return null;
        } else {
            return new String( bytesResult, firstNull + 1, ( nextNull - ( firstNull + 1 ) ), Constants.UTF8_CHARSET );
        }
    }

    /**
     * Extracts the user information from the authentication 'xoauth2' &amp;
     * 'oauthbearer' line.
     * <p>
     * The decoded data consists of fields separated by 'SOH' (or, if there is
     * none, 'NUL') characters, one of which is expected to look like
     * <pre>
     * "user=" {user}
     * </pre>
     *
     * @param arg The initial authenticate data handled in
     *            {@link #doProcess(ProxyData)}.
     * @return the user, or {@code null}
     */
    private String getUserForOauth2( final String arg ) {
        byte[] bytesResult = Base64.getDecoder().decode( arg );

        // the fields are separated with 'SOH' character
        final BitSet soh = ArrayUtils.indexesOf( bytesResult, (byte) 1 );
        BitSet separators;
        if ( soh.isEmpty() ) {
            // fall back to 'NUL' separated fields
            separators = ArrayUtils.indexesOf( bytesResult, (byte) 0 );
        } else {
            separators = soh;
        }

        int previous = 0;
        while ( true ) {
            int before = separators.nextSetBit( previous );
            if ( before == -1 ) {
                // search till end
                before = bytesResult.length;
            }
            String field = new String( bytesResult, previous, ( before - previous ), Constants.UTF8_CHARSET );
            if ( field.startsWith( "user=" ) ) {
                // found it
                return field.substring( "user=".length() );
            } else if ( before == bytesResult.length ) {
                // cannot find it
                log.info( "No user information found in XOAuth2." );
                return null;
            } else {
                previous = before + 1;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Closeable addContextToMDC( final AuthenticateProxyRequest message ) {
        return MDCBuilder.create().addToContext( "action", message.getActualCommand().getName() ).build();
    }

}
