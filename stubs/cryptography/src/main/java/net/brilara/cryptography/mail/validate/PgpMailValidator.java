// Stand-in for the mail-crypto library: checks PGP/MIME (multipart/signed) and, when enabled, inline cleartext signatures.
package net.brilara.cryptography.mail.validate;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.mail.AMailProcessor;
import net.brilara.cryptography.mail.IKeyProvider;
import net.brilara.cryptography.mail.visitor.specific.MimeSupport;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureList;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

public class PgpMailValidator extends AMailProcessor implements IMailValidator<PgpValidationKey> {
	private boolean checkInline;
	private IKeyProvider<Long, PgpValidationKey> validationKeyRetriever;

	public PgpMailValidator(final Session session) {
		super(session);
	}

	/** Also check cleartext signatures in text parts. */
	public void setCheckInline(final boolean checkInline) {
		this.checkInline = checkInline;
	}

	/** Gives the key for the key id of a signature. */
	public void setValidationKeyRetriever(final IKeyProvider<Long, PgpValidationKey> validationKeyRetriever) {
		this.validationKeyRetriever = validationKeyRetriever;
	}

	@Override
	public boolean isSigned(final MimeMessage msg) throws IOException, MessagingException {
		return MimeSupport.walk(msg, this::isSignedPart);
	}

	private boolean isSignedPart(final Part part) throws MessagingException, IOException {
		if (MimeSupport.is(part, "multipart/signed", MimeSupport.PGP_SIGNATURE)) {
			return true;
		}
		final String text = checkInline ? MimeSupport.text(part) : null;
		return text != null && text.contains(MimeSupport.BEGIN_SIGNED);
	}

	@Override
	public Set<EValidationType> getValidationCapability() {
		return EnumSet.of(EValidationType.CAN_VALIDATE, EValidationType.SIGNATURE);
	}

	/**
	 * What every signature of the message proves: CAN_VALIDATE if a valid key was found for it,
	 * SIGNATURE if it also verified.
	 */
	@Override
	public Set<EValidationType> validate(final MimeMessage msg) throws IOException, MessagingException {
		final Set<EValidationType> proven = getValidationCapability();
		final boolean signed = MimeSupport.walk(msg, part -> {
			if (!isSignedPart(part)) {
				return false;
			}
			if (part.isMimeType("multipart/*")) {
				final Multipart multipart = (Multipart) part.getContent();
				try (InputStream signature = multipart.getBodyPart(1).getInputStream()) {
					proven.retainAll(verify(signature, MimeSupport.canonical(multipart.getBodyPart(0))));
				}
			} else {
				final Matcher blocks = MimeSupport.signedBlocks(MimeSupport.text(part));
				while (blocks.find()) {
					proven.retainAll(verify(
							new ByteArrayInputStream(blocks.group(3).getBytes(MimeSupport.charset(part))),
							MimeSupport.signedText(blocks.group(2), MimeSupport.charset(part))));
				}
			}
			return true;
		});
		return signed ? proven : EnumSet.noneOf(EValidationType.class);
	}

	/** What the signatures over the data prove: the best of them. */
	private Set<EValidationType> verify(final InputStream signatures, final byte[] data) throws IOException {
		final Set<EValidationType> proven = EnumSet.noneOf(EValidationType.class);
		try {
			for (final PGPSignature signature : signatureList(signatures)) {
				final PgpValidationKey key = validationKeyRetriever == null ? null
						: validationKeyRetriever.provideKey(signature.getKeyID());
				if (key == null || !key.isValid()) {
					continue;
				}
				proven.add(EValidationType.CAN_VALIDATE);
				signature.init(new JcaPGPContentVerifierBuilderProvider().setProvider(SecurityUtil.getProvider()),
						key.getKey());
				signature.update(data);
				if (signature.verify()) {
					proven.add(EValidationType.SIGNATURE);
					break;
				}
			}
		} catch (final PGPException e) {
			// a signature that cannot be checked proves nothing beyond the key found
		}
		return proven;
	}

	private static List<PGPSignature> signatureList(final InputStream in) throws IOException {
		final List<PGPSignature> signatures = new ArrayList<>();
		final JcaPGPObjectFactory factory = new JcaPGPObjectFactory(PGPUtil.getDecoderStream(in));
		for (Object object = factory.nextObject(); object != null; object = factory.nextObject()) {
			if (object instanceof final PGPSignatureList list) {
				list.forEach(signatures::add);
			}
		}
		return signatures;
	}
}
