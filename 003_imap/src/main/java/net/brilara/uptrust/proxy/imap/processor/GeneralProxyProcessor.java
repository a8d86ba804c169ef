package net.brilara.uptrust.proxy.imap.processor;

import java.io.IOException;
import java.util.Optional;

import net.brilara.uptrust.proxy.imap.literal.LiteralData;
import net.brilara.uptrust.proxy.imap.literal.LiteralInfo;
import net.brilara.uptrust.proxy.imap.literal.LiteralUtil;
import net.brilara.uptrust.proxy.imap.request.ProxyRequest;
import net.brilara.uptrust.proxy.imap.response.ProxyResponse;

import org.apache.commons.lang3.Strings;
import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapLineHandler;
import org.apache.james.imap.api.process.ImapProcessor;
import org.apache.james.imap.api.process.ImapSession;

/**
 * This processor simply delegates any request to a
 * {@link net.brilara.uptrust.proxy.imap.ProxyImapServer} that was not
 * processed by any other processor.
 */
public class GeneralProxyProcessor extends ProxyProcessor<ProxyRequest> {

  private static final String LITERAL_DATA_ATTR = "proxyProcessor.literalData";

  /**
   * Creates a new processor
   *
   * @param statusResponseFactory for creating {@link StatusResponse}
   * @param next                  The next processor to forward the response to
   *                              after this processor is done
   */
  public GeneralProxyProcessor(final StatusResponseFactory statusResponseFactory, final ImapProcessor next) {
    super(ProxyRequest.class, statusResponseFactory, next);
  }

  @Override
  protected void doProcess(final ProxyData<ProxyRequest> data) throws IOException {
    if (isProcessLiteralData(data)) {
      processLiteralData(data);
    } else {
      super.doProcess(data);
    }

    // adjust capabilities!
    if (data.response instanceof ProxyResponse) {
      CapabilityProxyProcessor.adjustCapabilities((ProxyResponse) data.response, data.session, log);
    }
  }

  /**
   * Checks if the request and/or the current session contains literal data, in
   * which case this data needs to be processed separately.
   *
   * @param data The current {@link ProxyData}
   * @return true if the literal data should be processed
   */
  private boolean isProcessLiteralData(final ProxyData<?> data) {
    return data.session.getAttribute(LITERAL_DATA_ATTR) != null
       || LiteralUtil.containsLiteral(data.request.getTransferData());
  }

  /**
   * Processes literal data: Prepares the next request using
   * {@link #prepareLiteralData(ProxyData)} and sends this request to the
   * remote server.
   * <p>
   * This method does <b>not</b> send the request to the next processors.
   *
   * @param data The current {@link ProxyData}
   * @throws IOException in case of error while send data to proxy
   */
  private void processLiteralData(final ProxyData<?> data) throws IOException {
    // prepare
    LiteralData literalData = prepareLiteralData(data);
    LiteralInfo literalInfo = literalData.getInfo();

    // send data to server only for processing
    ProxyRequest literalDataRequest = new ProxyRequest(data.request.getTag(), data.request.getTransferData());
    literalDataRequest.setExpectingServerData(literalInfo.synched());
    log.debug("Literal proxy request (to server): {}", literalDataRequest);
    data.response = data.proxy.send(literalDataRequest);

    // we got our data and / or continuation. reset attribute if needed
    if (literalInfo.synched() && !isContinuationResponse(data.response)) {
      data.session.setAttribute(LITERAL_DATA_ATTR, null);
    }
  }

  /**
   * Looks for a {@link LiteralData} object stored in the current
   * {@link ImapSession} using the attribute name {@link #LITERAL_DATA_ATTR}. If
   * no {@link LiteralData} was found, then a new {@link LiteralData} is
   * created, stored in the {@link ImapSession} and returned.
   * <p>
   * Whenever a {@link LiteralData} is returned, using it's
   * {@link LiteralData#read(byte[])}-method is legit.
   * @see LiteralUtil#parseLiteral(byte[])
   *
   * @param data The current {@link ProxyData}
   * @return The (new) {@link LiteralData} object
   */
  private LiteralData prepareLiteralData(final ProxyData<?> data) {
    // check if we are handling an ongoing literal data request
    LiteralData literalData = (LiteralData) data.session.getAttribute(LITERAL_DATA_ATTR);

    if (literalData == null) {
      // parse out the literal metadata
      LiteralInfo literalInfo = LiteralUtil.parseLiteral(data.request.getTransferData());

      // create a new literal object to store the data
      literalData = new LiteralData(literalInfo);
      data.session.setAttribute(LITERAL_DATA_ATTR, literalData);
    }
    return literalData;
  }

  /**
   * Returns a line handler collecting the client's literal data if a literal is
   * pending, a line handler forwarding the client's data if the server sent a
   * continuation response, or the default handler otherwise.
   */
  @Override
  protected Optional<ImapLineHandler> getClientFollowupHandler(final ProxyData<ProxyRequest> data) {
    if (data.session.getAttribute(LITERAL_DATA_ATTR) != null) {
      return Optional.of(getLiteralDataLineHandler(data));

    } else if (isContinuationResponse(data.response)) {
      return getContinuationLineHandler(data);

    } else {
      return super.getClientFollowupHandler(data);
    }
  }

  /**
   * The {@link ImapLineHandler} which will create a new request which will be
   * send to the server in case the client send some data chunks while the
   * server was requesting a continuation response.
   *
   * @param data The current {@link ProxyData}
   * @return the line handler
   */
  private Optional<ImapLineHandler> getContinuationLineHandler(final ProxyData<ProxyRequest> data) {
    return Optional.of((final ImapSession session, final byte[] dataBytes) -> {
      session.popLineHandler();

      final ProxyRequest followupRequest = new ProxyRequest(data.request.getTag(), dataBytes);
      doProcess(followupRequest, data.responder, session);
    });
  }

  /**
   * The {@link ImapLineHandler} that handles data the client send to the
   * server. The client will only do so if the original request indicated literal
   * content, which is indicated by a number enclosed in '&#123;' and
   * '&#125;' followed by '&#91;CR&#93;&#91;LF&#93;'.
   * <p>
   * It is legit that a client will send all data to a server in one 'send',
   * see this example exchange:
   * <pre>
   * 006 APPEND INBOX {327+}\r\n
   * </pre>
   * An unsynchronized literal is found ('+'), hence the client will directly
   * start to send the data (instead of waiting for a continuation response).
   * The data is collected until the literal size is reached and the trailing
   * data ends with a line ending.
   *
   * @param data The current {@link ProxyData}
   * @return the line handler
   */
  private ImapLineHandler getLiteralDataLineHandler(final ProxyData<ProxyRequest> data) {
    return (final ImapSession session, final byte[] dataBytes) -> {
      // continue the ongoing literal data request
      LiteralData literalData = (LiteralData) session.getAttribute(LITERAL_DATA_ATTR);
      literalData.read(dataBytes);

      if (literalData.isFinished() && Strings.CS.endsWith(literalData.getTrailingData(), "\r\n")) {
        // we read all literal data from the client and the trailing data is
        // terminated by \r\n
        session.popLineHandler();
        session.setAttribute(LITERAL_DATA_ATTR, null);
        finishLiteralData(data, literalData);
      }
    };
  }

  /**
   * Processes the end of a literal data, which means we either need to prepare
   * ourselves for more literal data, and process the current request using
   * {@link #doProcess(ProxyData)}.
   *
   * @param data        The current {@link ProxyData}
   * @param literalData The current{@link LiteralData}
   */
  private void finishLiteralData(final ProxyData<ProxyRequest> data, final LiteralData literalData) {
    log.debug("Received literal data: {}", literalData);

    // The trailing data _could_ contain further literal data
    if (LiteralUtil.containsLiteral(literalData.getTrailingData())) {
      // the request was completed up to \r\n, but there is an additional
      // literal data request coming from the client
      LiteralInfo newLiteralInfo = LiteralUtil.parseLiteral(literalData.getTrailingData());
      log.trace("Preparing further literal data: {}", newLiteralInfo);
      LiteralData newLiteralData = new LiteralData(newLiteralInfo);
      data.session.setAttribute(LITERAL_DATA_ATTR, newLiteralData);
    }

    // finally send the data for processing
    ProxyRequest literalDataRequest = new ProxyRequest(data.request.getTag(), literalData.asTransferData());
    literalDataRequest.setExpectingServerData(data.request.isExpectingServerData());
    doProcess(literalDataRequest, data.responder, data.session);
  }

}
