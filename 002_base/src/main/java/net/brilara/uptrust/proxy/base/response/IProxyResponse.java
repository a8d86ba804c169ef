/*
 * Exposes a response as the text lines it consists of.
 */
package net.brilara.uptrust.proxy.base.response;

public interface IProxyResponse {

	public String[] getLines();
}
