// Stand-in for the mail-crypto library: a public key (encryption, validation).
package net.brilara.cryptography.key;

public interface IPublicCryptographyKey<K> extends ICryptographyKey<K> {
}
