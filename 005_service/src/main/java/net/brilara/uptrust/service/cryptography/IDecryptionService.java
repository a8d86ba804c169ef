/*
 * Service that detects and decrypts encrypted messages. Its result can tell whether the failure
 * came from a missing private key and whether preferred cryptography applied.
 */
package net.brilara.uptrust.service.cryptography;

import jakarta.mail.internet.MimeMessage;

public interface IDecryptionService extends ICryptographyService {
	static class DecryptionResult extends ICryptographyService.CryptographyResult {
		private boolean preferredCryptography;

		public boolean isDecryptionKeyMissing() {
			return isMissingKeyException(getException());
		}
		
		/**
		 * Walks the cause chain recursively and matches a message prefix. For example, a wrapper
		 * exception whose cause reads "Found no valid private key for ..." yields true.
		 */
		private boolean isMissingKeyException(final Throwable t) {
			if (t == null) {
				return false;
			}
			
			final String message = t.getMessage();
			if (message != null && message.startsWith("Found no valid private key")) {
				return true;
			}
			
			return isMissingKeyException(t.getCause());
		}
		
		public boolean isPreferredCryptography() {
			return preferredCryptography;
		}
		
		public void setPreferredCryptography(final boolean preferredCryptography) {
			this.preferredCryptography = preferredCryptography;
		}
	}
	
	boolean isEncrypted(MimeMessage msg);
	DecryptionResult decrypt(MimeMessage msg);
}
