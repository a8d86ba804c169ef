/*
 * Extends James' command dispatcher so that handlers can get hold of it. It adds
 * ProxyCommandDispatcherAware as a marker interface, and when the framework wires extensions of
 * that type, each one receives this dispatcher. The dispatch method opens the protected handler
 * chain, so callers can run a request through the registered command handlers themselves.
 */
package net.brilara.uptrust.proxy.smtp.handler.dispatcher;

import java.util.ArrayList;
import java.util.List;

import net.brilara.uptrust.proxy.smtp.proxy.IProxySmtpSession;

import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.api.handler.CommandDispatcher;
import org.apache.james.protocols.api.handler.WiringException;

public class ProxyCommandDispatcher extends CommandDispatcher<IProxySmtpSession> {
	public Response dispatch(final IProxySmtpSession session, final Request request) {
		return dispatchCommandHandlers(session, request);
	}

	@Override
	public List<Class<?>> getMarkerInterfaces() {
		final List<Class<?>> markerInterfaces = new ArrayList<>(super.getMarkerInterfaces());
		markerInterfaces.add(ProxyCommandDispatcherAware.class);
		return markerInterfaces;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void wireExtensions(Class interfaceName, List extension) throws WiringException {
		// The parent's wiring runs first for every interface, so its own extension handling is
		// kept before the aware handlers are given this dispatcher.
		super.wireExtensions(interfaceName, extension);
		if (interfaceName.equals(ProxyCommandDispatcherAware.class)) {
			for (final Object o : extension) {
				((ProxyCommandDispatcherAware) o).setProxyCommandDispatcher(this);
			}
		}
	}
}
