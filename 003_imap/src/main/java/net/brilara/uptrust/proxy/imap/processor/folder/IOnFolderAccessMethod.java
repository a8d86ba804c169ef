/*
 * Hook around folder access: an implementation receives the request and a callback that runs the
 * actual processing, and decides whether to invoke it.
 */
package net.brilara.uptrust.proxy.imap.processor.folder;

import java.io.IOException;

import net.brilara.uptrust.proxy.imap.processor.ProxyProcessor;
import net.brilara.uptrust.proxy.imap.request.ProxyRequest;

@FunctionalInterface
public interface IOnFolderAccessMethod {

	public void handle(ProxyProcessor.ProxyData<ProxyRequest> data, AccessConsumer query) throws IOException;

	public static interface AccessConsumer {
		public void accept(ProxyProcessor.ProxyData<ProxyRequest> data) throws IOException;
	}

}
