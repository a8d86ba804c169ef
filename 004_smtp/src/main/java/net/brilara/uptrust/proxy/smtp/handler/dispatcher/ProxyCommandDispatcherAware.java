/*
 * Lets a handler receive the dispatcher that is wired for it.
 */
package net.brilara.uptrust.proxy.smtp.handler.dispatcher;

public interface ProxyCommandDispatcherAware {
	void setProxyCommandDispatcher(ProxyCommandDispatcher proxyCommandDispatcher);
}
