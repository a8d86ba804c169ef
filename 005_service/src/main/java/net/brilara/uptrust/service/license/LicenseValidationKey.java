package net.brilara.uptrust.service.license;

import java.security.PublicKey;

import javax0.license3j.crypto.LicenseKeyPair;

public class LicenseValidationKey {

  /**
   * Built once at class initialisation. Null when the key bytes cannot be read; a license is then
   * never counted as signed.
   */
  public static final PublicKey KEY;

  // placeholder for the license3j-encoded license validation public key bytes
  private static final byte[] key = new byte[] { 0 };

  static {
    KEY = makeKey();
  }

  private static final PublicKey makeKey() {
    try {
      final LicenseKeyPair lkp = LicenseKeyPair.Create.from(key, 1);
      return lkp.getPair().getPublic();
    } catch (final Exception e) {
      return null;
    }
  }

}
