/*
 * Declares the rewriting of an envelope sender address for forwarding, returning an SrsResult that
 * holds the input address, the rewritten address and, through ServiceResult, any failure.
 */
package net.brilara.uptrust.service.srs;

import java.util.Map;

import net.brilara.uptrust.service.ServiceResult;

/**
 * SRS Service.
 */
public interface ISrsService {

	static class SrsResult extends ServiceResult {
		private String orgEmail;
		private String srsEmail;

		public String getOrgEmail() {
			return orgEmail;
		}

		public void setOrgEmail(final String orgEmail) {
			this.orgEmail = orgEmail;
		}

		public String getSrsEmail() {
			return srsEmail;
		}

		public void setSrsEmail(final String srsEmail) {
			this.srsEmail = srsEmail;
		}

		@Override
		protected Map<String, Object> getStringHelper() {
			// Adds both addresses to the parent's map so they appear with the base fields in the
			// string form.
			final Map<String, Object> map = super.getStringHelper();
			map.put("orgEmail", getOrgEmail());
			map.put("srsEmail", getSrsEmail());
			return map;
		}
	}

	public SrsResult srsEncoding(final String email);

}
