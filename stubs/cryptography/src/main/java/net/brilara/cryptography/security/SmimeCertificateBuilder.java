// Stand-in for the mail-crypto library: builds an X.509 certificate for S/MIME (subject and issuer CN and E, the
// address also as rfc822Name), signed with the given key; validity ends at 9999-12-31T23:59:59Z at the latest.
package net.brilara.cryptography.security;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500NameBuilder;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.style.BCStyle;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.Extension;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralName;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralNames;
import net.brilara.thirdparty.org.bouncycastle.cert.X509v3CertificateBuilder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import net.brilara.thirdparty.org.bouncycastle.operator.OperatorCreationException;
import net.brilara.thirdparty.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class SmimeCertificateBuilder {
	/** The latest end of validity an X.509 GeneralizedTime can state. */
	private static final Instant MAX_VALID_TO = Instant.parse("9999-12-31T23:59:59Z");
	private Instant validFrom = Instant.now().minus(Duration.ofMinutes(5));
	private Instant validTo = Instant.now().plus(Duration.ofDays(365));
	private String commonName;
	private String email;
	private final List<Extension> extensions = new ArrayList<>();

	private SmimeCertificateBuilder() {
	}

	public static SmimeCertificateBuilder get() {
		return new SmimeCertificateBuilder();
	}

	/** The end of validity, capped at 9999-12-31T23:59:59Z. */
	public SmimeCertificateBuilder validTo(final Instant validTo) {
		this.validTo = validTo.isAfter(MAX_VALID_TO) ? MAX_VALID_TO : validTo;
		return this;
	}

	public SmimeCertificateBuilder commonName(final String commonName) {
		this.commonName = commonName;
		return this;
	}

	public SmimeCertificateBuilder email(final String email) {
		this.email = email;
		return this;
	}

	public SmimeCertificateBuilder addExtension(final Extension extension) {
		extensions.add(extension);
		return this;
	}

	/**
	 * Certifies subjectKey, signed with signerKey (Ed25519, Ed448, EC or ECDH, RSA or DSA).
	 */
	public X509Certificate build(final PublicKey subjectKey, final PrivateKey signerKey)
			throws OperatorCreationException, IOException, GeneralSecurityException {
		final X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
		if (commonName != null) {
			nameBuilder.addRDN(BCStyle.CN, commonName);
		}
		if (email != null) {
			nameBuilder.addRDN(BCStyle.EmailAddress, email);
		}
		final X500Name name = nameBuilder.build();
		final BigInteger serial = new BigInteger(64, new SecureRandom()).add(BigInteger.ONE);
		final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, serial, Date.from(validFrom),
				Date.from(validTo), name, subjectKey);
		boolean hasAltName = false;
		for (final Extension extension : extensions) {
			builder.addExtension(extension);
			hasAltName |= Extension.subjectAlternativeName.equals(extension.getExtnId());
		}
		if (email != null && !hasAltName) {
			builder.addExtension(Extension.subjectAlternativeName, false,
					new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
		}
		final JcaContentSignerBuilder signer = new JcaContentSignerBuilder(signatureAlgorithm(signerKey))
				.setProvider(SecurityUtil.getProvider());
		return new JcaX509CertificateConverter().setProvider(SecurityUtil.getProvider())
				.getCertificate(builder.build(signer.build(signerKey)));
	}

	private static String signatureAlgorithm(final PrivateKey key) {
		return switch (key.getAlgorithm().toUpperCase()) {
		case "ED25519", "EDDSA" -> "Ed25519";
		case "ED448" -> "Ed448";
		case "EC", "ECDSA", "ECDH" -> "SHA256withECDSA";
		case "DSA" -> "SHA256withDSA";
		default -> "SHA256withRSA";
		};
	}
}
