/*
 * Extends MimeMultipart with read and write access to the boundary parameter of its content type.
 * Both accessors reparse the protected contentType string inherited from the superclass.
 * setBoundary writes the rebuilt header back, so later reads of the content type carry the new
 * boundary.
 */
package net.brilara.uptrust.service;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.ParseException;

import org.apache.commons.lang3.StringUtils;

public class BoundaryMultipart extends MimeMultipart {
	public BoundaryMultipart() {
		super();
	}

	public BoundaryMultipart(final String subtype) {
		super(subtype);
	}

	public BoundaryMultipart(final BodyPart... parts) throws MessagingException {
		super(parts);
	}

	public BoundaryMultipart(final String subtype, final BodyPart... parts) throws MessagingException {
		super(subtype, parts);
	}

	/**
	 * Parses the content type again on each call and rethrows a parse failure unchecked. Returns
	 * null when no boundary parameter is present.
	 */
	public String getBoundary() {
		final ContentType cType;
		try {
			cType = new ContentType(contentType);
		} catch (final ParseException ex) {
			throw new RuntimeException(ex);
		}
		return cType.getParameter("boundary");
	}

	public void setBoundary(final String boundary) {
		// A null, empty or whitespace-only boundary is ignored, leaving the current boundary
		// unchanged.
		if (StringUtils.isBlank(boundary)) {
			return;
		}
		final ContentType cType;
		try {
			cType = new ContentType(contentType);
		} catch (final ParseException ex) {
			throw new RuntimeException(ex);
		}
		cType.setParameter("boundary", boundary);
		contentType = cType.toString();
	}
}
