/*
 * Processing outcomes in ranked order; HandleResult picks the highest ordinal, so ABORT outranks
 * CONTINUE and IGNORE.
 */
package net.brilara.uptrust.proxy.base.handler;

public enum EProcessingBehaviour {
	IGNORE, 
	
	CONTINUE, 
	
	ABORT
}
