/**
 * Small text helpers.
 */
public final class TextUtil {

  /** u16 n, then n strings (DataReader.readUTF). */
  public static String[] readStrings(DataReader in) {
    // The count is unsigned, so 0xFFFF reads as 65535 strings and never as a negative length.
    String[] s = new String[in.readShort() & 0xffff];
    for (int i = 0; i < s.length; i++)
      s[i] = in.readUTF();
    return s;
  }

  /** The character code in the radix, lower case, no padding. */
  public static String toRadixString(char c, int radix) {
    return Integer.toString(c, radix);
  }
}
