/*
 * Converts between byte arrays and hexadecimal strings, two characters per byte, high nibble
 * first.
 */
package unnamed;

public final class HexUtil {
  private static int hexCharToDigit(char c, int index) throws NumberFormatException {
    // Character.digit accepts upper- and lower-case letters, so 'F' and 'f' both give 15; any
    // other character gives -1 and is reported with its position.
    int v = Character.digit(c, 16);
    if (v == -1) {
      throw new NumberFormatException("Illegal hexadecimal character " + c + " " + "at index " + index);
    } else {
      return v;
    }
  }

  public static byte[] hexToBytes(String hexChars) throws NumberFormatException {
    int length = hexChars.length();
    if ((length & 1) != 0) {
      throw new NumberFormatException("Odd number of characters.");
    }
    byte[] result = new byte[length >> 1];
    int i, j;
    // i advances two characters per output byte: "0aff" gives n = 0x0a, then 0xff, producing {10,
    // -1} as signed bytes.
    for (i = 0,j = 0; i < length; j++) {
      int n = (hexCharToDigit(hexChars.charAt(i), i) << 4);
      i++;
      n |= hexCharToDigit(hexChars.charAt(i), i);
      i++;
      result[j] = (byte) (n & 0xff);
    }
    return result;
  }

  /**
   * 十六进制的字符表示形式
   */
  private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
                                            'f'};

  private static char[] bytesToHexChars(byte[] value) {
    int length = value.length;
    char[] result = new char[length << 1];

    for (int i = 0, j = 0; i < length; i++) {
      // The mask and unsigned shift take the high nibble without sign extension, so byte -1
      // becomes "ff"; output is always lower-case.
      result[j++] = HEX_DIGITS[(value[i] & 0xf0) >>> 4];
      result[j++] = HEX_DIGITS[value[i] & 0xf];
    }

    return result;
  }

  /**
   * <p>
   * 把byte[]转换为16进制表示的String
   * </p>
   *
   * @param value byte[]
   * @return String
   */
  public static String bytesToHex(byte[] value) {
    return new String(bytesToHexChars(value));
  }

}
