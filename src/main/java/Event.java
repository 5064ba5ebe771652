/**
 * One queued message. The top 10 bits of raw are the class that picks the handler
 * (Messages.process), the low 22 bits the sub-type flags.
 */
public final class Event {
  public int raw;
  public int source;
  public int param;
  public int extra;

  public Event(int raw, int source, int param, int extra) {
    this.raw = raw;
    this.source = source;
    this.param = param;
    this.extra = extra;
  }

  /** The class bits, raw & 0xFFC00000. */
  public final int getType() {
    return raw & 0xFFC00000;
  }

  /** The sub-type flags, raw & 0x003FFFFF. */
  public final int getFlags() {
    return raw & 0x003FFFFF;
  }

  /** Column of a packed (col << 16) | row. */
  public static final int unpackX(int p) {
    // Unsigned shift, so the column stays positive even when its top bit is set, e.g. 40000.
    return p >>> 16;
  }

  /** Row of a packed (col << 16) | row. */
  public static final int unpackY(int p) {
    // The row is the low 16 bits, 0..65535. For example, 0x00030005 gives column 3, row 5.
    return p & 0xFFFF;
  }
}
