/*
 * Builds one shared decoration per known EDecoration and hands them out by key. Cryptography
 * values map to text decorations naming the type, and status values map to image decorations
 * loaded from the classpath folder /decoratorImgs/ with short alt text. The factory itself is
 * created once, on the first call to get, and later calls return that same instance. Because the
 * instances are shared, an image decoration's cached encoding is reused across all callers.
 */
package net.brilara.uptrust.service.decoration;

import java.net.URL;
import java.util.EnumMap;
import java.util.Map;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.uptrust.service.decorator.IDecoratorService.EDecoration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecorationFactory {
  private static DecorationFactory factory;

  public static final DecorationFactory get() {
    if (factory == null) {
      factory = new DecorationFactory();
    }
    return factory;
  }

  private final Map<EDecoration, IDecoration> decorations;
  /**
   * Used only while the constructor builds the map; the constructor then sets it to null, which is
   * why create looks up a logger directly.
   */
  private Logger log = LoggerFactory.getLogger(getClass());

  private DecorationFactory() {
    this.decorations = createMapping();
    this.log = null;
  }

  /**
   * Each EDecoration listed here gets one instance built up front, so an image decoration loads
   * and encodes its picture at most once for the factory's lifetime.
   */
  private Map<EDecoration, IDecoration> createMapping() {
    final EnumMap<EDecoration, IDecoration> map =
                                                new EnumMap<>(EDecoration.class);
    map.put(EDecoration.SMIME, createCryptoDeco(ECryptographyType.SMIME));
    map.put(EDecoration.PGP, createCryptoDeco(ECryptographyType.PGP));
    map.put(EDecoration.NO_CRYPTOGRAPHY,
            createCryptoDeco(ECryptographyType.NONE));
    map.put(EDecoration.SIGNED, createImgDeco("signed.png", "SIG OK"));
    // SIGNED_FAILURE and SIGNED_MISMATCH use the same image and differ only in their text.
    map.put(EDecoration.SIGNED_FAILURE,
            createImgDeco("signed-mismatch.png", "SIG FAIL"));
    map.put(EDecoration.SIGNED_MISMATCH,
            createImgDeco("signed-mismatch.png", "SIG ERR"));
    map.put(EDecoration.SIGNED_UNVERIFIED,
            createImgDeco("signed-unverified.gif", "SIG UNV"));
    map.put(EDecoration.NOT_SIGNED,
            createImgDeco("not-signed.png", "NO SIG"));
    map.put(EDecoration.ENCRYPTED,
            createImgDeco("encrypted.png", "ENC OK"));
    map.put(EDecoration.ENCRYPTED_FAILURE,
            createImgDeco("encrypted-failure.png", "ENC FAIL"));
    map.put(EDecoration.ENCRYPTED_UNKNOWN,
            createImgDeco("encrypted-unknown.png", "ENC ??"));
    map.put(EDecoration.NOT_ENCRYPTED,
            createImgDeco("not-encrypted.png", "NO ENC"));
    return map;
  }

  private IDecoration createCryptoDeco(final ECryptographyType crypto) {
    log.debug("Creating decoration for cryptography: {}", crypto);
    return new CryptographyDecoration(crypto);
  }

  private IDecoration createImgDeco(final String resource,
                                    final String title) {
    log.debug("Getting URL for decoration resource: {}", resource);
    // The path is absolute on the classpath; a missing resource yields a null URL, and the image
    // decoration then falls back to its text in HTML.
    URL url = getClass().getResource("/decoratorImgs/" + resource);
    log.debug("URL for decoration \"{}\": {}", title, url);
    return new ImageDecoration(url, title);
  }

  public IDecoration create(final EDecoration deco) {
    final IDecoration decoration = decorations.get(deco);
    // An EDecoration without a mapping gets a new decoration whose text and HTML are both empty,
    // so callers never receive null.
    if (decoration != null) {
      return decoration;
    }
    LoggerFactory.getLogger(getClass()).warn("Unknown decoration encountered: {}",
                                             deco);
    return new IDecoration() {
      @Override
      public String buildText() {
        return "";
      }

      @Override
      public String buildHtml() {
        return "";
      }
    };
  }
}
