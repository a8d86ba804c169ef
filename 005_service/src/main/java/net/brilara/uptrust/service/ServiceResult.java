/*
 * A service result's only state is an optional exception. getResult reports FAILURE when one is
 * set and SUCCESS otherwise, and toString prints the map from getStringHelper, which subclasses
 * extend by adding entries to the map they get from super.
 */
package net.brilara.uptrust.service;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of all service results: FAILURE when an exception is set, else SUCCESS.
 */
public class ServiceResult {
	private Exception exception;

	public EResult getResult() {
		return (getException() != null) ? EResult.FAILURE : EResult.SUCCESS;
	}

	public boolean isSuccess() {
		return getResult() == EResult.SUCCESS;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(final Exception exception) {
		this.exception = exception;
	}

	protected Map<String, Object> getStringHelper() {
		// The LinkedHashMap keeps insertion order, so result and exception print first, followed
		// by any subclass entries.
		final Map<String, Object> map = new LinkedHashMap<>();
		map.put("result", getResult());
		map.put("exception", getException());
		return map;
	}

	@Override
	public String toString() {
		final ToStringHelper helper = MoreObjects.toStringHelper(this);
		getStringHelper().forEach(helper::add);
		return helper.toString();
	}
}
