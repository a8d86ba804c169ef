/*
 * Renders a cryptography type as a status marker: "No Protection" for NONE and the enum's own
 * string for any other type, with the HTML form wrapping that text in a superscript tag.
 */
package net.brilara.uptrust.service.decoration;

import net.brilara.cryptography.enums.ECryptographyType;

public class CryptographyDecoration implements IDecoration {
  private final ECryptographyType cryptography;

  public CryptographyDecoration(final ECryptographyType cryptography) {
    this.cryptography = cryptography;
    // A null type makes construction throw, so buildText never switches on null.
    if (cryptography == null) {
      throw new IllegalArgumentException("Cryptography must not be null.");
    }
  }

  @Override
  public String buildHtml() {
    return asSuperscript(buildText());
  }

  @Override
  public String buildText() {
    switch (cryptography) {
    case NONE:
      return "No Protection";
    default:
      return cryptography.toString();
    }
  }

  private String asSuperscript(final String text) {
    return "<sup>" + text + "</sup>";
  }

  @Override
  public String toString() {
    return cryptography.toString();
  }
}
