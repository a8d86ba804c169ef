/*
 * Supplies the raw bytes that a request puts on the wire.
 */
package net.brilara.uptrust.proxy.base.request;

public interface IProxyRequest {

	public byte[] getTransferData();

}
