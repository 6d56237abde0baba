package org.zeroturnaround.common.util;

import org.apache.commons.codec.binary.Hex;

public class IoUtil {

  /** Lower-case hex digits, two a byte. */
  public static String encodeHex(byte[] bytes) {
    return Hex.encodeHexString(bytes);
  }
}
