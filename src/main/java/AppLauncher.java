/**
 * The script VM with the game's native calls (opcode 17, ids from 2). Script values are 16 bits,
 * so an event word is passed as two halves. focusId is the unit that caused the event, ownerId
 * the unit whose item runs (0 for a tile item); EventRouter sets both.
 */
public final class AppLauncher extends ScriptRunner {
  public static AppLauncher instance;
  public int focusId;
  public int ownerId;

  public AppLauncher() {
    instance = this;
  }

  /**
   * 2 send(typeHi, typeLo, source, param, extra); 3 focusId(); 4 ownerId();
   * 5 give(pieceIndex, quantity) to the hero. Any other id throws GameException.
   */
  public void popArgs(int id, int argCount, int resultCount) throws GameException {
    // sp drops by argCount for every id, the unknown ones that throw included.
    sp -= argCount;
    switch (id) {
      case 2:
        need(argCount, 5);
        // The low half is masked so a negative 16-bit value cannot spread its sign into the high
        // half. For example, 0x2000 and 8 give 0x20000008.
        Messages.send(getParam(0) << 16 | getParam(1) & 0xFFFF, getParam(2), getParam(3), getParam(4));
        pushZeros(resultCount);
        return;
      case 3:
        pushPadded(resultCount, focusId);
        return;
      case 4:
        pushPadded(resultCount, ownerId);
        return;
      case 5: {
        need(argCount, 2);
        Unit u = ActorRegistry.find(focusId);
        // The item goes to the event's unit, else the focus, else (for a remote) its hero, else
        // the main hero. A unit with null counts has no inventory.
        if (u == null)
          u = ActorRegistry.focus;
        if (u != null && !u.isHero())
          u = u.follower;
        if (u == null || u.counts == null)
          u = ActorRegistry.find(ActorRegistry.playerId);
        if (u != null && u.counts != null)
          u.addAmmo(getParam(0), (byte) getParam(1));
        pushZeros(resultCount);
        return;
      }
      default:
        throw new GameException("Unknown native - " + id);
    }
  }

  private static void need(int argCount, int n) throws GameException {
    if (argCount < n)
      throw new GameException("native needs " + n + " params");
  }
}
