/*
 * Accepts only proxied requests whose actual command is SELECT, puts a SELECT action into the
 * logging context, and hands processing to a pluggable access hook along with a callback into the
 * base processing.
 */
package net.brilara.uptrust.proxy.imap.processor.folder;

import java.io.Closeable;
import java.io.IOException;
import java.util.Objects;

import net.brilara.uptrust.proxy.imap.processor.ProxyProcessor;
import net.brilara.uptrust.proxy.imap.request.ProxyRequest;

import org.apache.james.imap.api.ImapConstants;
import org.apache.james.imap.api.ImapMessage;
import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapProcessor;
import org.apache.james.util.MDCBuilder;

public class SelectProxyProcessor extends ProxyProcessor<ProxyRequest> {

	private final IOnFolderAccessMethod accessMethod;

	public SelectProxyProcessor(StatusResponseFactory factory, ImapProcessor next) {
		this(null, factory, next);
	}

	public SelectProxyProcessor(IOnFolderAccessMethod accessMethod, StatusResponseFactory factory,
			ImapProcessor next) {
		super(ProxyRequest.class, factory, next);
		// Without a hook, the default lambda calls the callback directly, so requests go straight
		// to the base processing.
		this.accessMethod = accessMethod != null ? accessMethod
				: (data, query) -> {
					query.accept(data);
				};
	}

	@Override
	protected void doProcess(ProxyData<ProxyRequest> data) throws IOException {
		// Base processing runs only if the hook calls the callback it is given.
		accessMethod.handle(data, d -> super.doProcess(d));
	}

	@Override
	protected boolean isAcceptable(final ImapMessage message) {
		// Because of the &&, the cast to ProxyRequest happens only once the base check has passed.
		return super.isAcceptable(message) && Objects.equals(ImapConstants.SELECT_COMMAND,
				((ProxyRequest) message).getActualCommand());
	}

	@Override
	protected Closeable addContextToMDC(ProxyRequest message) {
		return MDCBuilder.create()
				.addToContext("action", "SELECT")
				.build();
	}

}
