/*
 * Registers under the single command name UNKNOWN_CMD and adds no handling beyond AProxyHandler.
 */
package net.brilara.uptrust.proxy.smtp.handler;

import java.util.Collection;
import java.util.Collections;

public class ProxyHandler extends AProxyHandler {

	private static final Collection<String> COMMANDS = Collections.singleton("UNKNOWN_CMD");

	@Override
	public Collection<String> getImplCommands() {
		return COMMANDS;
	}

}
