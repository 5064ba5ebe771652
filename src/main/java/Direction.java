/**
 * Facings: 0 up, 1 right, 2 down, 3 left.
 */
public final class Direction {
  public static final byte opposite(int d) {
    // Adding 2 and keeping the low two bits wraps around: 3 gives 1, 1 gives 3.
    return (byte) ((d + 2) & 3);
  }
}
