// Stand-in for the mail-crypto library: a private key (decryption, signing).
package net.brilara.cryptography.key;

public interface ISecretCryptographyKey<K> extends ICryptographyKey<K> {
}
