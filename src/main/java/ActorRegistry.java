/**
 * The unit pool, indexed by unit id. Every entry is a Unit object; slot 0 is never handed out and
 * a free slot has id 0. Retired units (TileMap.retire) are unlinked by one sweep and
 * freed by the next, so events about them sent in between still find them.
 */
public final class ActorRegistry {
  /**
   * Every slot is filled by the static block below, so find, spawn and sweep never meet a null
   * entry. Ids run 1 to 255, and id 0 marks a free slot.
   */
  public static Unit[] units = new Unit[256];
  /** The unit the player controls: a hero, or a remote such as the puppet or the plane. */
  public static Unit focus;
  /** Id of the main hero (the type 0 hero, else the first hero). */
  public static int playerId;
  /** The map the units are linked into; set by the TileMap constructor. */
  public static TileMap map;
  /**
   * unlinked[i] is true for a unit the last sweep took off the map. The next sweep frees it.
   */
  private static boolean[] unlinked = new boolean[256];

  static {
    for (int i = 0; i < units.length; i++)
      units[i] = new Unit();
  }

  /** The unit with this id, or null for 0, out of range or a free slot. */
  public static final Unit find(int id) {
    if (id <= 0 || id >= units.length || units[id].id == 0)
      return null;
    return units[id];
  }

  /** Frees every slot and clears focus and playerId. */
  public static final void reset() {
    for (int i = 0; i < units.length; i++) {
      units[i].reset();
      unlinked[i] = false;
    }
    focus = null;
    playerId = 0;
  }

  /**
   * Takes the lowest free slot, resets it and sets its id and unitType. The unit is not
   * on the map yet: set its fields, then setPosition(x, y) and map.place(u, x, y). Returns null
   * when the pool is full.
   */
  public static final Unit spawn(int type) {
    // The search starts at 1 so that id 0 can keep meaning "free".
    for (int i = 1; i < units.length; i++)
      if (units[i].id == 0) {
        Unit u = units[i];
        u.reset();
        u.id = i;
        u.unitType = type;
        return u;
      }
    return null;
  }

  /** Frees the units unlinked by the previous sweep, then unlinks the ones retired since. */
  public static final void sweep() {
    for (int i = 1; i < units.length; i++) {
      Unit u = units[i];
      if (unlinked[i]) {
        unlinked[i] = false;
        // This is the second sweep after retirement: the slot is reset and can be spawned again.
        u.reset();
      } else if (u.id != 0 && !u.active) {
        if (map != null)
          map.unlink(u);
        unlinked[i] = true;
      }
    }
  }

  /**
   * The tiles directly in front of u: across tiles wide (centred on u's column or row) and deep
   * tiles deep, as {x, y, w, h}.
   */
  public static final int[] regionFor(Unit u, int across, int deep) {
    // For example, facing 0 at (5, 5) with across 3 and deep 2 gives half 1 and {4, 3, 3, 2}.
    int half = across >> 1;
    switch (u.facingCode) {
      case 0:
        return new int[] {u.col - half, u.row - deep, across, deep};
      case 1:
        return new int[] {u.col + 1, u.row - half, deep, across};
      case 2:
        return new int[] {u.col - half, u.row + 1, across, deep};
      // Facing 3 and any other code take this branch.
      default:
        return new int[] {u.col - deep, u.row - half, deep, across};
    }
  }
}
