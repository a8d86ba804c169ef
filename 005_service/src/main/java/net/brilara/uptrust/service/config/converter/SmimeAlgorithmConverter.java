/*
 * Parses a dotted object identifier string into a Bouncy Castle ASN1ObjectIdentifier, interned so
 * that equal identifiers can share an instance. Any parse failure is rethrown as
 * IllegalArgumentException naming the value.
 */
package net.brilara.uptrust.service.config.converter;

import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class SmimeAlgorithmConverter extends StringConverter<ASN1ObjectIdentifier, SmimeAlgorithmConverter> {

	public SmimeAlgorithmConverter() {
		super("Smime Algorithm");
	}
	
	@Override
	protected ASN1ObjectIdentifier convert(final String value) throws Exception {
		try {
			return new ASN1ObjectIdentifier(value).intern();
		} catch (final Exception e) {
			throw new IllegalArgumentException("Could not create ASN1 identifier from the given value: " + value, e);
		}
	}
}
