package net.brilara.uptrust.plugin.delivery;

import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;

import java.util.List;

/**
 * What the plugin gets: its own copy of the message, the recipients to deliver to, the sender and
 * the sender's key (both may be null) and the cryptographic method to use.
 */
public record DeliveryRequest(MimeMessage message, List<Address> recipients, Address sender, SenderKey senderKey,
		ECryptoMethod method) {
}
