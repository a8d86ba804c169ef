/*
 * The three outcomes a service result can report, including an undetermined one.
 */
package net.brilara.uptrust.service;

public enum EResult {
	SUCCESS,
	FAILURE,
	UNDEFINED;
}
