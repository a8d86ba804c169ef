/*
 * Enumerates exactly two choices, CONTINUE and ABORT, carrying no fields or logic.
 */
package net.brilara.uptrust.proxy.base.handler;

public enum EProtectionFailureBehaviour {
	CONTINUE,

	ABORT,
	;
}
