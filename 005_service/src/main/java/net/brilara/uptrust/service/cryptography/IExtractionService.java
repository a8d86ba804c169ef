/*
 * Service that extracts a cryptography key from a message. The result holds the key, if any, and
 * an address.
 */
package net.brilara.uptrust.service.cryptography;

import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;

import java.util.Map;
import java.util.Optional;

import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.uptrust.service.EResult;

public interface IExtractionService extends ICryptographyService {
	static class ExtractionResult extends ICryptographyService.CryptographyResult {
		private Optional<ICryptographyKey<?>> key = Optional.empty();
		private Address address;
		
		public Optional<ICryptographyKey<?>> getKey() {
			return key;
		}

		public void setKey(final Optional<ICryptographyKey<?>> key) {
			this.key = key;
		}

		/**
		 * Null becomes an empty Optional. The Optional overload above stores its argument as
		 * given.
		 */
		public void setKey(final ICryptographyKey<?> key) {
			this.key = Optional.ofNullable(key);
		}

		public Address getAddress() {
			return address;
		}
		
		public void setAddress(final Address address) {
			this.address = address;
		}
		
		/**
		 * With no key the result is FAILURE, whatever the base result says.
		 */
		@Override
		public EResult getResult() {
			if (getKey().isEmpty()) {
				return EResult.FAILURE;
			}
			
			return super.getResult();
		}
		
		@Override
		protected Map<String, Object> getStringHelper() {
			final Map<String, Object> map = super.getStringHelper();
			map.put("key", getKey().orElse(null));
			return map;
		}
	}
	
	ExtractionResult extract(MimeMessage msg);
}
