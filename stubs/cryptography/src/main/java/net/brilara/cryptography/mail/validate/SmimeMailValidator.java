// Stand-in for the mail-crypto library: S/MIME signature check and PKIX trust check with the relocated
// BouncyCastle.
package net.brilara.cryptography.mail.validate;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.mail.AMailProcessor;
import net.brilara.cryptography.mail.sign.SmimeParts;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.cms.SignerInformation;
import net.brilara.thirdparty.org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESigned;

/**
 * Checks S/MIME signatures against the signer certificate carried in the message and, with PKIX parameters,
 * whether that certificate chains up to a trust anchor.
 */
public class SmimeMailValidator extends AMailProcessor implements IMailValidator<SmimeEncryptionKey> {
	private static final Logger LOG = LoggerFactory.getLogger(SmimeMailValidator.class);

	private final PKIXParameters pkix;

	/**
	 * @param pkix the trust anchors and settings of the trust check; null for no trust check
	 */
	public SmimeMailValidator(final Session session, final PKIXParameters pkix) {
		super(session);
		this.pkix = pkix;
	}

	@Override
	public boolean isSigned(final MimeMessage msg) throws IOException, MessagingException {
		return SmimeParts.isDetachedSigned(msg)
				|| SmimeParts.isPkcs7Mime(msg, "signed-data", CMSObjectIdentifiers.signedData);
	}

	/** Signer known and signature checked; trust only with PKIX parameters. */
	@Override
	public Set<EValidationType> getValidationCapability() {
		return this.pkix == null ? EnumSet.of(EValidationType.CAN_VALIDATE, EValidationType.SIGNATURE)
				: EnumSet.allOf(EValidationType.class);
	}

	/** What holds for every signer of the message. */
	@Override
	public Set<EValidationType> validate(final MimeMessage msg) throws IOException, MessagingException {
		final SMIMESigned signed = SmimeParts.getSigned(msg);
		final Set<EValidationType> result = EnumSet.noneOf(EValidationType.class);
		if (signed == null || signed.getSignerInfos().size() == 0) {
			return result;
		}
		result.addAll(this.getValidationCapability());
		for (final SignerInformation signer : signed.getSignerInfos().getSigners()) {
			result.retainAll(this.validate(signed, signer));
		}
		return result;
	}

	private Set<EValidationType> validate(final SMIMESigned signed, final SignerInformation signer) {
		final Set<EValidationType> result = EnumSet.noneOf(EValidationType.class);
		final X509Certificate cert;
		try {
			cert = SmimeParts.getSignerCertificate(signed, signer);
		} catch (final Exception e) {
			LOG.debug("Could not read signer certificate: {}", e.getMessage(), e);
			return result;
		}
		if (cert == null) {
			return result;
		}
		result.add(EValidationType.CAN_VALIDATE);
		try {
			if (!signer.verify(
					new JcaSimpleSignerInfoVerifierBuilder().setProvider(SecurityUtil.getProvider()).build(cert))) {
				return result;
			}
		} catch (final Exception e) {
			LOG.debug("Signature of {} does not verify: {}", cert.getSubjectX500Principal(), e.getMessage());
			return result;
		}
		result.add(EValidationType.SIGNATURE);
		if (this.pkix != null && this.isTrusted(cert, signed)) {
			result.add(EValidationType.TRUST);
		}
		return result;
	}

	/**
	 * Validates the path from the signer certificate through the certificates of the message (issuer by issuer)
	 * with a copy of the PKIX parameters.
	 */
	private boolean isTrusted(final X509Certificate cert, final SMIMESigned signed) {
		try {
			final JcaX509CertificateConverter converter = new JcaX509CertificateConverter()
					.setProvider(SecurityUtil.getProvider());
			final List<X509Certificate> others = new ArrayList<>();
			for (final Object holder : signed.getCertificates().getMatches(null)) {
				others.add(converter.getCertificate((X509CertificateHolder) holder));
			}
			final List<X509Certificate> path = new ArrayList<>();
			X509Certificate current = cert;
			while (current != null && !path.contains(current)) {
				path.add(current);
				final X509Certificate child = current;
				current = others.stream()
						.filter(other -> other.getSubjectX500Principal().equals(child.getIssuerX500Principal())
								&& !other.getSubjectX500Principal().equals(other.getIssuerX500Principal()))
						.findFirst().orElse(null);
			}
			CertPathValidator.getInstance("PKIX").validate(
					CertificateFactory.getInstance("X.509").generateCertPath(path), (PKIXParameters) this.pkix.clone());
			return true;
		} catch (final Exception e) {
			LOG.debug("Certificate {} is not trusted: {}", cert.getSubjectX500Principal(), e.getMessage());
			return false;
		}
	}
}
