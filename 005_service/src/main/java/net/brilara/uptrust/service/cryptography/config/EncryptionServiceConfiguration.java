/*
 * Extends the shared configuration with the symmetric algorithm choices and the key size for PGP
 * and S/MIME encryption.
 */
package net.brilara.uptrust.service.cryptography.config;

import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * The configuration of the encryption service.
 * 
 */
public class EncryptionServiceConfiguration extends CryptographyServiceConfiguration {

	/**
	 * Starts at -1, and smimeSymmetricKeySize at 0, when built through empty();
	 * EncryptionServiceBuilder.from replaces both with configured or default values.
	 */
	private int pgpSymmetricKeyAlgorithm = -1;
	private ASN1ObjectIdentifier smimeSymmetricKeyAlgorithm;
	private int smimeSymmetricKeySize = 0;

	public EncryptionServiceConfiguration() {
	}

	/**
	 * Copies through the setters rather than by direct field assignment; the ASN1ObjectIdentifier
	 * reference is shared with the source, not duplicated.
	 */
	public EncryptionServiceConfiguration(final EncryptionServiceConfiguration config) {
		super(config);
		this.setPgpSymmetricKeyAlgorithm(config.getPgpSymmetricKeyAlgorithm());
		this.setSmimeSymmetricKeyAlgorithm(config.getSmimeSymmetricKeyAlgorithm());
		this.setSmimeSymmetricKeySize(config.getSmimeSymmetricKeySize());
	}

	public int getPgpSymmetricKeyAlgorithm() {
		return pgpSymmetricKeyAlgorithm;
	}

	public void setPgpSymmetricKeyAlgorithm(final int pgpSymmetricKeyAlgorithm) {
		this.pgpSymmetricKeyAlgorithm = pgpSymmetricKeyAlgorithm;
	}

	public ASN1ObjectIdentifier getSmimeSymmetricKeyAlgorithm() {
		return smimeSymmetricKeyAlgorithm;
	}

	public void setSmimeSymmetricKeyAlgorithm(final ASN1ObjectIdentifier smimeSymmetricKeyAlgorithm) {
		this.smimeSymmetricKeyAlgorithm = smimeSymmetricKeyAlgorithm;
	}

	public int getSmimeSymmetricKeySize() {
		return smimeSymmetricKeySize;
	}

	public void setSmimeSymmetricKeySize(final int smimeSymmetricKeySize) {
		this.smimeSymmetricKeySize = smimeSymmetricKeySize;
	}

}
