package net.brilara.uptrust.service.license;

import java.security.PublicKey;

import javax0.license3j.crypto.LicenseKeyPair;

public class LicenseValidationKey {

  /**
   * Built once at class initialisation. If makeKey throws, the class cannot be initialised and
   * every use of KEY fails.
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
      throw new RuntimeException("Could not create license validation key.", e);
    }
  }

}
