// Stand-in for the mail-crypto library: an S/MIME private key that signs, with its certificate chain.
package net.brilara.cryptography.key.smime;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.util.SmimeUtil;

public final class SmimeSignKey extends ACryptographyKey<PrivateKey> implements ISecretCryptographyKey<PrivateKey> {
	private final X509Certificate[] certificateChain;

	/** A placeholder without a key. */
	public SmimeSignKey(final EKeyValidity validity) {
		this(null, null, validity);
	}

	public SmimeSignKey(final PrivateKey privateKey, final X509Certificate[] certificateChain,
			final EKeyValidity validity) {
		super(ECryptographyType.SMIME, privateKey, validity);
		this.certificateChain = certificateChain == null ? new X509Certificate[0] : certificateChain.clone();
	}

	/**
	 * VALID when the private key is there and the signer certificate (first of the chain) is within its
	 * validity period and its key usage allows signing.
	 */
	public SmimeSignKey(final PrivateKey privateKey, final X509Certificate[] certificateChain) {
		this(privateKey, certificateChain,
				privateKey != null && certificateChain != null && certificateChain.length > 0
						&& SmimeUtil.canSign(certificateChain[0]) ? EKeyValidity.VALID : EKeyValidity.INVALID);
	}

	/** The signer certificate, or null for a placeholder. */
	public X509Certificate getCertificate() {
		return certificateChain.length > 0 ? certificateChain[0] : null;
	}

	public X509Certificate[] getCertificateChain() {
		return certificateChain.clone();
	}

	@Override
	protected String describe() {
		return certificateChain.length > 0 ? SmimeUtil.describe(certificateChain[0]) : getKey().getAlgorithm();
	}
}
