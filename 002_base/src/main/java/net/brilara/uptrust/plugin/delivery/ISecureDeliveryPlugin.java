package net.brilara.uptrust.plugin.delivery;

/**
 * Delivers mail securely to required recipients that have no valid key (e.g. through a portal).
 * It is handed in from outside and runs on a shared pool; it must be thread-safe and respond to
 * interrupts.
 */
public interface ISecureDeliveryPlugin {
	DeliveryResult deliver(DeliveryRequest request) throws Exception;
}
