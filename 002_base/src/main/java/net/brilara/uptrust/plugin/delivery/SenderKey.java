package net.brilara.uptrust.plugin.delivery;

/**
 * The sender's public key: a binary PGP key ring or a DER encoded X.509 certificate.
 */
public record SenderKey(byte[] encodedKey, ECryptoMethod format) {
}
