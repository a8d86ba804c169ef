/*
 * Declares QUIT as its only command and sets ignoreEnforceStartTls to true; everything else comes
 * from AProxyHandler.
 */
package net.brilara.uptrust.proxy.smtp.handler;

import java.util.Collection;
import java.util.Collections;

public class QuitProxyHandler extends AProxyHandler {

	private static final Collection<String> COMMANDS = Collections.singleton("QUIT");

	public QuitProxyHandler() {
		this.setIgnoreEnforceStartTls(true);
	}

	@Override
	public Collection<String> getImplCommands() {
		return COMMANDS;
	}

}
