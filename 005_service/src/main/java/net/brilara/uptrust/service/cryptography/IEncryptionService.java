/*
 * Service that encrypts a message with a given cryptography type, optionally for specific
 * addresses. Its result groups recipient addresses by key validity. The two-argument encrypt
 * passes null addresses.
 */
package net.brilara.uptrust.service.cryptography;

import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.uptrust.service.EResult;

public interface IEncryptionService extends ICryptographyService {
	static class EncryptionResult extends ICryptographyService.CryptographyResult {
		/**
		 * There is no setter, so callers fill this map through getValidity.
		 */
		private final Map<EKeyValidity, Collection<Address>> validity = new EnumMap<>(EKeyValidity.class);
		public Map<EKeyValidity, Collection<Address>> getValidity() {
			return validity;
		}
		
		/**
		 * A non-success base result is returned as is. Otherwise the validity map decides: exactly
		 * one group that is VALID gives SUCCESS, several groups including VALID give UNDEFINED,
		 * and anything else gives FAILURE. For example, VALID plus one other group is UNDEFINED,
		 * and an empty map is FAILURE.
		 */
		@Override
		public EResult getResult() {
			if (super.getResult() != EResult.SUCCESS) {
				return super.getResult();
			}
			
			if (getValidity().size() != 1) {
				return getValidity().containsKey(EKeyValidity.VALID)
					? EResult.UNDEFINED
					: EResult.FAILURE;
			} else {
				return getValidity().keySet().iterator().next() == EKeyValidity.VALID
					? EResult.SUCCESS
					: EResult.FAILURE;
			}
		}
		
		@Override
		protected Map<String, Object> getStringHelper() {
			final Map<String, Object> map = super.getStringHelper();
			map.put("validity", getValidity());
			return map;
		}
	}
	
	default EncryptionResult encrypt(final MimeMessage msg, final ECryptographyType cryptography) {
		return encrypt(msg, cryptography, null);
	}
	
	EncryptionResult encrypt(MimeMessage msg, ECryptographyType cryptography, Collection<Address> addresses);
}
