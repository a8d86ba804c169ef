/*
 * Common parent of the cryptography service interfaces, supplying a result type that adds the
 * cryptography type to MessageResult.
 */
package net.brilara.uptrust.service.cryptography;

import java.util.Map;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.uptrust.service.MessageResult;

public interface ICryptographyService {
	static class CryptographyResult extends MessageResult {
		/**
		 * Starts as NONE, so a result that never records a type still reports one, including in
		 * the getStringHelper map.
		 */
		private ECryptographyType cryptography = ECryptographyType.NONE;

		public ECryptographyType getCryptography() {
			return cryptography;
		}
		
		public void setCryptography(final ECryptographyType cryptography) {
			this.cryptography = cryptography;
		}
		
		@Override
		protected Map<String, Object> getStringHelper() {
			final Map<String, Object> map = super.getStringHelper();
			map.put("cryptography", getCryptography());
			return map;
		}
	}
}
