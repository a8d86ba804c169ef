/*
 * Only TLS is encrypted when BaseProxy.connect() opens the socket; NONE and START_TLS both start
 * plain.
 */
package net.brilara.uptrust.proxy.base.proxy;

public enum ETransportSecurity {
	NONE,
	START_TLS,
	TLS
}
