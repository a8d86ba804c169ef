/*
 * Client connection to one server address, typed by its request and response classes; BaseProxy
 * implements it over a socket with line-based reads.
 */
package net.brilara.uptrust.proxy.base.proxy;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import net.brilara.uptrust.proxy.base.request.IProxyRequest;
import net.brilara.uptrust.proxy.base.response.IProxyResponse;

public interface IProxy<T extends IProxyRequest, U extends IProxyResponse> {

	SocketAddress getAddress();

	U connect() throws IOException, UnknownHostException;

	U send(T request) throws IOException;

	void close();

	boolean isReady();
}
