// Stand-in for the mail-crypto library: the common part of the mail classes (their mail session and product information).
package net.brilara.cryptography.mail;

import jakarta.mail.Session;

import net.brilara.cryptography.version.ProductInformation;

public abstract class AMailProcessor {
	protected final Session session;
	protected ProductInformation productInfo;

	protected AMailProcessor(final Session session) {
		this.session = session;
	}

	public void setProductInfo(final ProductInformation productInfo) {
		this.productInfo = productInfo;
	}
}
