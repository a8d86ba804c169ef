// Stand-in for the mail-crypto library: an S/MIME private key that decrypts, with its certificate.
package net.brilara.cryptography.key.smime;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.util.SmimeUtil;

public final class SmimeDecryptionKey extends ACryptographyKey<PrivateKey> implements ISecretCryptographyKey<PrivateKey> {
	private final X509Certificate certificate;

	/** A placeholder without a key. */
	public SmimeDecryptionKey(final EKeyValidity validity) {
		this(null, null, validity);
	}

	public SmimeDecryptionKey(final PrivateKey privateKey, final X509Certificate certificate,
			final EKeyValidity validity) {
		super(ECryptographyType.SMIME, privateKey, validity);
		this.certificate = certificate;
	}

	/**
	 * VALID when the private key is there (old mail stays readable with an expired certificate).
	 */
	public SmimeDecryptionKey(final PrivateKey privateKey, final X509Certificate certificate) {
		this(privateKey, certificate, privateKey != null ? EKeyValidity.VALID : EKeyValidity.INVALID);
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	@Override
	protected String describe() {
		return certificate != null ? SmimeUtil.describe(certificate) : getKey().getAlgorithm();
	}
}
