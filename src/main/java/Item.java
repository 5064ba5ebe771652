/**
 * A script trigger: mask holds the event class in its top 10 bits and the key bits in the low
 * 22; script is the function index run when an event matches. id is the EventRouter pool index.
 */
public final class Item {
  public int id;
  /**
   * Laid out like Event.raw, so the getType and getFlags masks split it the same way.
   */
  public int mask;
  public int script;
}
