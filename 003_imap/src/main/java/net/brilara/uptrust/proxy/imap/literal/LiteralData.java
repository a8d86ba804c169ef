/*
 * Collects the bytes of one literal whose size comes from a LiteralInfo, filling a fixed-size
 * array across successive read calls. Bytes arriving beyond that size are kept as text in
 * trailingData, and asTransferData rejoins literal and trailing bytes for forwarding. The second
 * constructor wraps an already complete array.
 */
package net.brilara.uptrust.proxy.imap.literal;

import java.nio.charset.StandardCharsets;

import com.google.common.base.MoreObjects;

import org.apache.commons.lang3.ArrayUtils;

public class LiteralData {

  private final LiteralInfo info;

  private final byte[] data;

  private int expecting;

  private int position;

  private String trailingData;

  public LiteralData(final LiteralInfo info) {
    this.info = info;
    this.expecting = info.size();
    this.data = new byte[expecting];
  }

  public LiteralData(final LiteralInfo info, final byte[] data) {
    super();
    if (info.size() != data.length) {
      throw new IllegalArgumentException(
        "Given byte array has a size of " + data.length + ", but was expecting a size of " + info.size() + "."
      );
    }

    this.info = info;
    this.data = data;
    // expecting stays 0 here, so isFinished is true at once.
    this.position = data.length;
  }

  public void read(final byte[] bytes) {
    this.read(bytes, 0, bytes.length);
  }

  /**
   * Example: size 5, reads of 3 then 4 bytes; the first read copies 3 bytes (expecting 2), and the
   * second copies 2 more and stores the last 2 as trailing data. Any read after completion adds
   * all of its bytes to the trailing data.
   */
  public void read(final byte[] bytes, final int start, final int length) {
    if (expecting >= length) {
      System.arraycopy(bytes, start, data, position, length);
      expecting -= length;
      position += length;
    } else {
      System.arraycopy(bytes, start, data, position, expecting);
      trailingData = readTrailingData(bytes, start + expecting, length - expecting);
      position = data.length;
      expecting = 0;
    }
  }

  private String readTrailingData(final byte[] bytes, final int start, final int length) {
    // ISO-8859-1 maps each byte to exactly one char, so asTransferData gets back the same bytes
    // when it encodes this string again.
    String str = new String(bytes, start, length, StandardCharsets.ISO_8859_1);
    if (trailingData == null) {
      return str;
    } else {
      return trailingData + str;
    }
  }

  public LiteralInfo getInfo() {
    return info;
  }

  public byte[] getData() {
    return data;
  }

  public byte[] asTransferData() {
    if (getTrailingData() == null) {
      return getData();
    } else {
      return ArrayUtils.addAll(getData(), getTrailingData().getBytes(StandardCharsets.ISO_8859_1));
    }
  }

  public boolean isFinished() {
    return expecting == 0;
  }

  public String getTrailingData() {
    return trailingData;
  }

  @Override
  public String toString() {
    String trData = getTrailingData();
    if (trData != null) {
      // Line ends are replaced so the logged text stays on one line.
      trData = trData.replace("\r\n", "<LineEnd>");
    }
    return MoreObjects.toStringHelper(this).omitNullValues().add("bytesRead", position)
        .add("trailingData", trData).add("info", getInfo()).toString();
  }
}
