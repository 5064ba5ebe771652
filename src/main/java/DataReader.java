/**
 * Reads a whole resource held in memory: big-endian numbers and u16-length modified UTF-8 strings.
 * Reading past the end throws a RuntimeException; no method throws a checked exception.
 */
public final class DataReader {

  private byte[] data;
  private int pos;
  private final int length;

  /** True once the position has reached the end; current after every read. */
  public boolean eof;

  public DataReader(byte[] data, int length) {
    this.data = data;
    this.length = length;
    // An empty resource is at eof from the start.
    eof = length <= 0;
  }

  /** Moves the position n bytes on and returns where the n bytes start. */
  private int take(int n) {
    // The range is checked before pos moves, so a failed read leaves the position unchanged.
    if (n < 0 || pos + n > length)
      throw new RuntimeException("DataReader: " + n + " bytes at " + pos + " of " + length);
    int start = pos;
    pos += n;
    eof = pos >= length;
    return start;
  }

  public int readInt() {
    int p = take(4);
    // The first byte is not masked; its sign becomes the int's sign.
    return (data[p] << 24) | ((data[p + 1] & 0xff) << 16) | ((data[p + 2] & 0xff) << 8) | (data[p + 3] & 0xff);
  }

  public short readShort() {
    int p = take(2);
    return (short) ((data[p] << 8) | (data[p + 1] & 0xff));
  }

  public byte readByte() {
    return data[take(1)];
  }

  /** Reads exactly len bytes and returns len. */
  public int read(byte[] b, int off, int len) {
    System.arraycopy(data, take(len), b, off, len);
    return len;
  }

  public void readFully(byte[] b) {
    read(b, 0, b.length);
  }

  /** Skips exactly n bytes forward. */
  public void skip(int n) {
    take(n);
  }

  /** Moves to an absolute position from the start. */
  public void seek(int p) {
    if (p < 0 || p > length)
      throw new RuntimeException("DataReader: seek " + p + " of " + length);
    pos = p;
    eof = pos >= length;
  }

  /** Reads the u16 count that starts a string table. */
  public int readHeader() {
    // This is unsigned, so bytes FF FF give 65535, not -1.
    return readShort() & 0xffff;
  }

  /** u16 byte length, then modified UTF-8 (as DataInput.readUTF). */
  public String readUTF() {
    int n = readShort() & 0xffff;
    int p = take(n);
    int end = p + n;
    StringBuffer sb = new StringBuffer(n);
    while (p < end) {
      int c = data[p++] & 0xff;
      // Lead bytes from 0xE0 take two more bytes, and those from 0xC0 take one. For example, C3 A9
      // gives 0xE9. Anything else is one char.
      if (c >= 0xe0) {
        c = ((c & 0x0f) << 12) | ((data[p] & 0x3f) << 6) | (data[p + 1] & 0x3f);
        p += 2;
      } else if (c >= 0xc0) {
        c = ((c & 0x1f) << 6) | (data[p++] & 0x3f);
      }
      sb.append((char) c);
    }
    return sb.toString();
  }

  public void close() {
    // Any read after close fails with a NullPointerException.
    data = null;
  }
}
