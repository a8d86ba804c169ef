/*
 * Relays IMAP IDLE to the upstream server as three request types (START, IDLE and STOP), each sent
 * through the inherited proxy path while holding a lock on the connection. When the server answers
 * START with a continuation, three things begin. A self-rescheduling task polls the server with
 * IDLE requests. An optional heartbeat task writes untagged OK lines to the client. A line handler
 * sends STOP on the client's next line. All three share one AtomicBoolean per idle run, and the
 * tasks stop rescheduling once it is cleared or the session reaches LOGOUT.
 */
package net.brilara.uptrust.proxy.imap.processor;

import com.google.common.collect.ImmutableList;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.LazyLog;
import net.brilara.uptrust.proxy.imap.request.IdleProxyRequest;

import org.apache.james.imap.api.ImapConfiguration;
import org.apache.james.imap.api.ImapConstants;
import org.apache.james.imap.api.ImapSessionState;
import org.apache.james.imap.api.display.HumanReadableText;
import org.apache.james.imap.api.message.Capability;
import org.apache.james.imap.api.message.response.StatusResponse;
import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapLineHandler;
import org.apache.james.imap.api.process.ImapProcessor;
import org.apache.james.imap.api.process.ImapSession;
import org.apache.james.imap.processor.CapabilityImplementingProcessor;
import org.apache.james.util.MDCBuilder;
import org.apache.james.util.concurrent.NamedThreadFactory;

public class IdleProxyProcessor extends ProxyProcessor<IdleProxyRequest> implements CapabilityImplementingProcessor {
	private static final List<Capability> CAPS = ImmutableList.of(ImapConstants.SUPPORTS_IDLE);

	/**
	 * Pool of five threads created per processor instance and shared by the poll and heartbeat
	 * tasks of every idle run; each task reschedules itself rather than using fixed-rate
	 * scheduling.
	 */
	private final ScheduledExecutorService idleExecutor;
	/**
	 * The poll delay defaults to 10 seconds. The getters are read at every reschedule, so a change
	 * through the setters applies from the next poll onward.
	 */
	private TimeUnit pollIntervalUnit = TimeUnit.SECONDS;
	private long pollInterval = 10l;

	/**
	 * Only configure fills these; until it runs the flag stays false and no heartbeat is
	 * scheduled.
	 */
	private boolean enableHeartbeat;
	private TimeUnit heartbeatIntervalUnit;
	private long heartbeatInterval;

	public IdleProxyProcessor(StatusResponseFactory factory, ImapProcessor next) {
		super(IdleProxyRequest.class, factory, next);
		final ThreadFactory threadFactory = NamedThreadFactory.withClassName(getClass());
		idleExecutor = Executors.newScheduledThreadPool(5, threadFactory);
	}

	@Override
	public void configure(ImapConfiguration imapConfiguration) {
		super.configure(imapConfiguration);
		// The configured idle interval sets the heartbeat period, and isEnableIdle switches
		// heartbeats on.
		heartbeatInterval = imapConfiguration.getIdleTimeInterval();
		heartbeatIntervalUnit = imapConfiguration.getIdleTimeIntervalUnit();
		enableHeartbeat = imapConfiguration.isEnableIdle();
	}

	@Override
	protected void doProcess(ProxyData<IdleProxyRequest> data) throws IOException {
		// Locking on the connection keeps the client's START and STOP from interleaving with
		// background IDLE polls on the upstream link. The poll task takes the same lock before
		// calling back in.
		synchronized (data.proxy) {
			switch (data.request.getType()) {
			case IDLE:
				processIdling(data);
				break;
			case START:
				processStartIdle(data);
				break;
			case STOP:
				processStopIdle(data);
				break;
			default:
				// No upstream call is made, so data.response stays null and process answers with
				// the generic failure.
				log.error("Unknown type to process for request: {}", data.request);
				break;
			}
		}
	}

	private void processIdling(ProxyData<IdleProxyRequest> data) throws IOException {
		super.doProcess(data);
	}

	private void processStartIdle(ProxyData<IdleProxyRequest> data) throws IOException {
		super.doProcess(data);
		// Only a continuation means the server entered idle; any other reply is relayed as it is,
		// and no task or handler is started.
		if (isContinuationResponse(data.response)) {
			startIdling(data);
		}
	}

	private void processStopIdle(ProxyData<IdleProxyRequest> data) throws IOException {
		super.doProcess(data);
	}

	private void startIdling(ProxyData<IdleProxyRequest> data) {
		// One flag per idle run, shared by the poll task, the heartbeat task and the completion
		// handler.
		final AtomicBoolean idleActive = new AtomicBoolean(true);
		listenOnServer(idleActive, data);
		// The client's next line goes to this handler instead of normal command handling.
		data.session.pushLineHandler(enableIdleCompletion(idleActive, data));
		if (enableHeartbeat) {
			enableHeartbeat(idleActive, data);
		}
	}

	/**
	 * Any client line ends the idle, and its content is only logged. The STOP request reuses the
	 * START tag and goes through the full process path, so its reply reaches the client like any
	 * other.
	 */
	private ImapLineHandler enableIdleCompletion(final AtomicBoolean idleActive, ProxyData<IdleProxyRequest> data) {
		return (session, dataBytes) -> {
			log.debug("Ending idle thread for: {}", data.proxy.getAddress());
			// Cleared first, so a poll or heartbeat that runs later stops rescheduling.
			idleActive.set(false);
			// Popped before STOP is processed, so the session returns to normal command handling
			// whatever the STOP yields.
			session.popLineHandler();

			log.debug("Received data for ending idle thread: {}",
					new LazyLog(() -> new String(dataBytes, Constants.ASCII_CHARSET)));

			final IdleProxyRequest stopIdleRequest = new IdleProxyRequest(data.request.getTag(),
					IdleProxyRequest.Type.STOP);
			doProcess(stopIdleRequest, data.responder, session);
		};
	}

	private void listenOnServer(final AtomicBoolean idleActive, ProxyData<IdleProxyRequest> data) {
		log.debug("Starting idle thread for: {}", data.proxy.getAddress());
		// The first poll runs one interval after START, not immediately. Because each run
		// reschedules itself, polls never overlap, and the gap between sends is the interval plus
		// the time a send takes.
		idleExecutor.schedule(new Runnable() {
			@Override
			public void run() {
				synchronized (data.proxy) {
					// Checked inside the lock, so a poll that gets the lock after the handler
					// cleared the flag sends nothing and ends the chain.
					if (data.session.getState() != ImapSessionState.LOGOUT && idleActive.get()) {
						log.trace("Idling...");
						final IdleProxyRequest idlingRequest = new IdleProxyRequest(data.request.getTag(),
								IdleProxyRequest.Type.IDLE);
						// Each server reply is forwarded to the client through the same responder.
						// A failure may log the session out, which ends the loop at the next
						// check.
						doProcess(idlingRequest, data.responder, data.session);
						idleExecutor.schedule(this, getPollInterval(), getPollIntervalUnit());
					}
				}
			}
		}, getPollInterval(), getPollIntervalUnit());
	}

	private void enableHeartbeat(final AtomicBoolean idleActive, ProxyData<IdleProxyRequest> data) {
		log.debug("Starting hearbeat thread for client of connection to: {}", data.proxy.getAddress());
		// Takes no connection lock; it only writes to the client, bypassing the connection and
		// STARTTLS checks in process.
		idleExecutor.schedule(new Runnable() {
			@Override
			public void run() {
				if (data.session.getState() != ImapSessionState.LOGOUT && idleActive.get()) {
					log.trace("Heartbeat...");
					final StatusResponse response = getFactory().untaggedOk(HumanReadableText.HEARTBEAT);
					data.responder.respond(response);
					idleExecutor.schedule(this, heartbeatInterval, heartbeatIntervalUnit);
				}
			}
		}, heartbeatInterval, heartbeatIntervalUnit);
	}

	@Override
	public List<Capability> getImplementedCapabilities(ImapSession session) {
		return CAPS;
	}

	@Override
	protected Closeable addContextToMDC(IdleProxyRequest message) {
		return MDCBuilder.create().addToContext("action", "IDLE").build();
	}

	public TimeUnit getPollIntervalUnit() {
		return pollIntervalUnit;
	}

	public void setPollIntervalUnit(TimeUnit pollIntervalUnit) {
		this.pollIntervalUnit = pollIntervalUnit;
	}

	public long getPollInterval() {
		return pollInterval;
	}

	public void setPollInterval(long pollInterval) {
		this.pollInterval = pollInterval;
	}
}
