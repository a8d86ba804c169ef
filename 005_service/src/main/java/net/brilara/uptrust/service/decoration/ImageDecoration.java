/*
 * Shows a status marker as an image read from a URL and embedded as a base64 data URI. Short alt
 * text serves as the plain-text output and as the HTML fallback. The image is read and encoded on
 * the first buildHtml call, and that outcome, success or failure, is kept for every later call.
 */
package net.brilara.uptrust.service.decoration;

import java.io.IOException;
import java.net.URL;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.slf4j.LoggerFactory;

public class ImageDecoration implements IDecoration {
  private final URL imageUrl;
  private final String altTitle;
  /**
   * Set before the first load attempt so that a failed load is not retried; encodedImage then
   * stays null.
   */
  private boolean init;
  private String encodedImage;

  public ImageDecoration(final URL imageUrl,
                         final String altTitle) {
    this.imageUrl = imageUrl;
    this.altTitle = altTitle == null ? "N/A" : altTitle;
  }

  @Override
  public String buildHtml() {
    final String image = getEncodedImage();
    // A null encoding means loading failed, so the alt text is shown as superscript instead of an
    // image.
    return image == null ? asSuperscript(altTitle) : buildImage(image, altTitle);
  }

  @Override
  public String buildText() {
    return altTitle;
  }

  private String buildImage(final String image,
                            final String altTitle) {
    // Sized for the encoded data plus the fixed tag markup around it.
    final StringBuilder builder = new StringBuilder(image.length() + 200);
    builder.append("<img src=\"data:image/png;base64,");
    builder.append(image);
    builder.append("\" alt=\"");
    builder.append(altTitle);
    builder.append("\" width=\"24\" height=\"24\">");
    return builder.toString();
  }

  private String asSuperscript(final String altTitle) {
    return "<sup>" + altTitle + "</sup>";
  }

  private String getEncodedImage() {
    if (!init) {
      init = true;
      try {
        encodedImage = encodeImage(loadImage(imageUrl));
      } catch (Exception e) {
        LoggerFactory.getLogger(getClass()).error("Could not read image from \""
            + imageUrl + "\". Error message: " + e.getMessage(),
                                                  e);
      }
    }
    return encodedImage;
  }

  private byte[] loadImage(final URL url) throws IOException {
    return IOUtils.toByteArray(url);
  }

  private String encodeImage(final byte[] image) {
    return Base64.getEncoder().encodeToString(image);
  }

  @Override
  public String toString() {
    return altTitle;
  }
}
