/*
 * Contract for one status marker that renders itself as HTML or plain text.
 */
package net.brilara.uptrust.service.decoration;

public interface IDecoration {
  String buildHtml();

  String buildText();
}
