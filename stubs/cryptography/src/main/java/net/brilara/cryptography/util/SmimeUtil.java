// Stand-in for the mail-crypto library: X.509 helpers (names, e-mail addresses, key usage checks).
package net.brilara.cryptography.util;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.RDN;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.style.BCStyle;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.style.IETFUtils;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralName;

public final class SmimeUtil {
	private static final int KU_DIGITAL_SIGNATURE = 0;
	private static final int KU_NON_REPUDIATION = 1;
	private static final int KU_KEY_ENCIPHERMENT = 2;
	private static final int KU_KEY_AGREEMENT = 4;

	private SmimeUtil() {
	}

	public static X500Name getIssuer(final X509Certificate cert) {
		return X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
	}

	public static X500Name getSubject(final X509Certificate cert) {
		return X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
	}

	/** The serial number in hex. */
	public static String getSerialNumber(final X509Certificate cert) {
		return cert.getSerialNumber().toString(16);
	}

	/** The value of the first RDN of the given type, or null. */
	public static String getRDNValue(final X500Name name, final ASN1ObjectIdentifier type) {
		final RDN[] rdns = name.getRDNs(type);
		if (rdns.length == 0) {
			return null;
		}
		return IETFUtils.valueToString(rdns[0].getFirst().getValue());
	}

	/**
	 * The e-mail addresses of the certificate (subject alternative names of type rfc822Name and the subject's
	 * E attribute), lower-cased.
	 */
	public static Set<String> getEmails(final X509Certificate cert) {
		final Set<String> emails = new LinkedHashSet<>();
		try {
			final Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
			if (altNames != null) {
				for (final List<?> altName : altNames) {
					if (((Integer) altName.get(0)) == GeneralName.rfc822Name) {
						emails.add(String.valueOf(altName.get(1)).toLowerCase(Locale.ROOT));
					}
				}
			}
		} catch (final CertificateParsingException e) {
			// a broken extension: the subject may still name the address
		}
		for (final RDN rdn : getSubject(cert).getRDNs(BCStyle.EmailAddress)) {
			emails.add(IETFUtils.valueToString(rdn.getFirst().getValue()).toLowerCase(Locale.ROOT));
		}
		return emails;
	}

	/** Whether the certificate names the address (case-insensitive). */
	public static boolean hasEmail(final X509Certificate cert, final String email) {
		return email != null && getEmails(cert).contains(email.toLowerCase(Locale.ROOT));
	}

	public static boolean isCurrent(final X509Certificate cert) {
		try {
			cert.checkValidity();
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	/** Within its validity period, and its key usage (if stated) allows key encipherment or key agreement. */
	public static boolean canEncrypt(final X509Certificate cert) {
		final boolean[] usage = cert.getKeyUsage();
		return isCurrent(cert) && (usage == null || has(usage, KU_KEY_ENCIPHERMENT) || has(usage, KU_KEY_AGREEMENT));
	}

	/** Within its validity period, and its key usage (if stated) allows digital signatures. */
	public static boolean canSign(final X509Certificate cert) {
		final boolean[] usage = cert.getKeyUsage();
		return isCurrent(cert) && (usage == null || has(usage, KU_DIGITAL_SIGNATURE) || has(usage, KU_NON_REPUDIATION));
	}

	private static boolean has(final boolean[] usage, final int bit) {
		return usage.length > bit && usage[bit];
	}

	/** Subject and serial number for the log. */
	public static String describe(final X509Certificate cert) {
		return getSubject(cert) + " #" + getSerialNumber(cert);
	}
}
