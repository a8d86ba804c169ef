/*
 * Service that signs a message with a given cryptography type. The result records the address and
 * the key validity.
 */
package net.brilara.uptrust.service.cryptography;

import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;

import java.util.Map;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.uptrust.service.EResult;

public interface ISigningService extends ICryptographyService {
	static class SigningResult extends ICryptographyService.CryptographyResult {
		private Address address;
		private EKeyValidity validity;
		
		public Address getAddress() {
			return address;
		}
		
		public void setAddress(final Address address) {
			this.address = address;
		}
		
		public EKeyValidity getValidity() {
			return validity;
		}
		
		public void setValidity(final EKeyValidity validity) {
			this.validity = validity;
		}
		
		/**
		 * Any validity other than VALID, including null when it was never set, forces FAILURE.
		 * Only a VALID result defers to the base result.
		 */
		@Override
		public EResult getResult() {
			if (getValidity() != EKeyValidity.VALID) {
				return EResult.FAILURE;
			}
			return super.getResult();
		}
		
		@Override
		protected Map<String, Object> getStringHelper() {
			// The address appears under the name "email" in the helper map.
			final Map<String, Object> map = super.getStringHelper();
			map.put("email", getAddress());
			map.put("validity", getValidity());
			return map;
		}
	}
	
	SigningResult sign(MimeMessage msg, ECryptographyType cryptography);
}
