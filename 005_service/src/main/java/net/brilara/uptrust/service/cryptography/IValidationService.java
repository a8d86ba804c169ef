/*
 * Service that checks whether a message is signed and validates it. The result compares the
 * validations actually achieved with the expected ones. It passes only when the actual set
 * contains every expected entry, and then the base result decides.
 */
package net.brilara.uptrust.service.cryptography;

import jakarta.mail.internet.MimeMessage;

import java.util.Map;
import java.util.Set;

import net.brilara.cryptography.enums.EValidationType;
import net.brilara.uptrust.service.EResult;

public interface IValidationService extends ICryptographyService {
	static class ValidationResult extends ICryptographyService.CryptographyResult {
		private Set<EValidationType> actualValidations;
		private Set<EValidationType> expectedValidations;
		
		@Override
		public EResult getResult() {
			if (!isValid()) {
				return EResult.FAILURE;
			}
			return super.getResult();
		}
		
		/**
		 * Both sets must be set first, because a null set makes this throw NullPointerException.
		 * An empty expected set is always met: actual {X} with expected {} is valid.
		 */
		public boolean isValid() {
			return getActualValidations().containsAll(getExpectedValidations());
		}
		
		public Set<EValidationType> getActualValidations() {
			return actualValidations;
		}
		
		public void setActualValidations(final Set<EValidationType> actualValidations) {
			this.actualValidations = actualValidations;
		}
		
		public Set<EValidationType> getExpectedValidations() {
			return expectedValidations;
		}
		
		public void setExpectedValidations(final Set<EValidationType> expectedValidations) {
			this.expectedValidations = expectedValidations;
		}
		
		@Override
		protected Map<String, Object> getStringHelper() {
			final Map<String, Object> map = super.getStringHelper();
			map.put("actualValidations", getActualValidations());
			map.put("expectedValidations", getExpectedValidations());
			return map;
		}
	}
	
	boolean isSigned(MimeMessage msg);
	ValidationResult validate(MimeMessage msg);
}
