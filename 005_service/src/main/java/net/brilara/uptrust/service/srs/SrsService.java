/*
 * Rewrites an envelope sender into an SRS0 address on the configured forwarding domain.
 * srsEncoding stores the input in a fresh SrsResult, srs checks and builds the address, and
 * srsHash signs it with HMAC-SHA256. Every failure is logged and set on the result instead of
 * being thrown, so callers must check the result for an exception.
 */
package net.brilara.uptrust.service.srs;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.brilara.cryptography.Constants;
import net.brilara.uptrust.service.password.IPasswordEncoder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SRS Service.
 */
public class SrsService implements ISrsService {

	private static final Logger LOG = LoggerFactory.getLogger(SrsService.class);

	private static final String SRS_HASH_ALGORITHM = "HmacSHA256";
	private static final int SRS_HASH_LENGTH = 6;

	private final SrsServiceConfiguration config;

	public SrsService(final SrsServiceConfiguration config) {
		this.config = config;
		if (config == null) {
			throw new IllegalArgumentException("Configuration must not be null.");
		}
	}

	@Override
	public SrsResult srsEncoding(final String email) {
		final SrsResult result = new SrsResult();
		result.setOrgEmail(email);
		srs(result);

		return result;
	}

	private void srs(final SrsResult result) {
		try {
			final String forwardingDomain = StringUtils.lowerCase(StringUtils.stripToNull(config.getDomain()), Locale.ROOT);
			final String originalEmail = StringUtils.stripToNull(result.getOrgEmail());
			if (forwardingDomain == null || originalEmail == null) {
				throw new IllegalArgumentException("SRS requires a forwarding domain and an envelope sender.");
			}

			// Splits at the last '@'; an '@' as the first or last character is rejected.
			final int atIndex = originalEmail.lastIndexOf('@');
			if (atIndex <= 0 || atIndex == originalEmail.length() - 1) {
				throw new IllegalArgumentException("\"" + originalEmail + "\" is not a valid envelope sender.");
			}

			final String originalLocalPart = originalEmail.substring(0, atIndex);
			final String originalDomain = StringUtils.lowerCase(originalEmail.substring(atIndex + 1), Locale.ROOT);
			// UTC epoch day in upper-case base 36; day 20000 gives "FFK", since 15*1296 + 15*36 +
			// 20 = 20000.
			final String timestamp = Long.toString(LocalDate.now(ZoneOffset.UTC).toEpochDay(), 36).toUpperCase(Locale.ROOT);
			final String hash = srsHash(timestamp, originalDomain, originalLocalPart, forwardingDomain, config.getPasswordEncoder());

			// Only the domains are lowercased; the local part keeps its case. For local part L at
			// domain D the result is SRS0=hash=FFK=d=L@ followed by the forwarding domain.
			final String rewritten = "SRS0=" + hash + "=" + timestamp + "=" + originalDomain + "=" + originalLocalPart + "@" + forwardingDomain;
			result.setSrsEmail(rewritten);
		} catch (final Exception e) {
			// Catching Exception also covers a null configured encoder, which fails inside
			// srsHash.
			LOG.info("Could not create SRS forwarding email email <{}> because: {}", result.getOrgEmail(), e.getMessage());
			LOG.debug("SRS exception.", e);
			result.setException(e);
		}
	}

	// Fixed 6-char HMAC-SHA256 over timestamp + original domain + original local part.
	// The HMAC key is the encoded forwarding domain.
	private String srsHash(final String timestamp, final String originalDomain, final String originalLocalPart, final String forwardingDomain,
			final IPasswordEncoder encoder) throws Exception {
		// The configured encoder's output is encoded as UTF-8 before use as the key, so the hash
		// changes if the encoder changes.
		final byte[] secret = encoder.encode(forwardingDomain.toCharArray()).getBytes(Constants.UTF8_CHARSET);
		final Mac mac = Mac.getInstance(SRS_HASH_ALGORITHM);
		mac.init(new SecretKeySpec(secret, SRS_HASH_ALGORITHM));
		final String data = timestamp + "&" + originalDomain + "&" + originalLocalPart;
		final byte[] digest = mac.doFinal(data.getBytes(Constants.UTF8_CHARSET));
		// URL-safe Base64 without padding turns the 32-byte digest into 43 characters, of which
		// the first six are kept.
		final String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		return encoded.substring(0, SRS_HASH_LENGTH);
	}
}
