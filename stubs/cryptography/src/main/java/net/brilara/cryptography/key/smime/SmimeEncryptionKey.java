// Stand-in for the mail-crypto library: an S/MIME certificate to encrypt for.
package net.brilara.cryptography.key.smime;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Comparator;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.util.SmimeUtil;

public final class SmimeEncryptionKey extends ACryptographyKey<X509Certificate>
		implements IPublicCryptographyKey<X509Certificate> {

	/** A placeholder without a key. */
	public SmimeEncryptionKey(final EKeyValidity validity) {
		this(null, validity);
	}

	public SmimeEncryptionKey(final X509Certificate certificate, final EKeyValidity validity) {
		super(ECryptographyType.SMIME, certificate, validity);
	}

	/**
	 * VALID when the certificate is within its validity period and its key usage allows encryption.
	 */
	public SmimeEncryptionKey(final X509Certificate certificate) {
		this(certificate, SmimeUtil.canEncrypt(certificate) ? EKeyValidity.VALID : EKeyValidity.INVALID);
	}

	/**
	 * The best of the certificates (valid first, then the latest start of validity); null for none.
	 */
	public static SmimeEncryptionKey bestOf(final Collection<X509Certificate> certificates) {
		return certificates.stream()
				.sorted(Comparator.comparing(X509Certificate::getNotBefore).reversed())
				.map(SmimeEncryptionKey::new)
				.min(Comparator.comparingInt(k -> k.getKeyValidity().ordinal()))
				.orElse(null);
	}

	@Override
	protected String describe() {
		return SmimeUtil.describe(getKey());
	}
}
