/**
 * Game tables. pieces is built in code (Unit.addAmmo and loadSprites need it before any level);
 * the per-level tables are filled by LevelData.load() from "/levels", indexed by level id.
 */
public final class Catalog {
  /**
   * Index k holds the piece of kind k. 0 is null: a pickup of piece 0 goes to slot 0 (the hint
   * item). 1-10 are the heroes' items, 11-14 the guards' fixed weapons.
   * Columns: kind, projectileType, range, damage, duration, reloadTime.
   */
  public static Piece[] pieces = {
    null,
    new Piece(1, 0, 0, 0, 200, 20),     // speed shoes (hero 0, slot 1)
    new Piece(2, 0, 0, 0, 0, 10),       // hero 0, slot 2
    new Piece(3, 0, 0, 0, 200, 20),     // hide (hero 0, slot 3)
    new Piece(4, 0, 5, 500, 0, 10),     // crossbow (hero 1, slot 3)
    new Piece(5, 19, 15, 0, 100, 20),   // puppet (hero 2, slot 2), spawns type 19
    new Piece(6, 0, 3, 300, 0, 10),     // hero 2, slot 1
    new Piece(7, 0, 0, 0, 0, 0),        // not used by any hero
    new Piece(8, 22, 4, 500, 0, 20),    // lasso (hero 1, slot 2; its use queues Lasso_Throw), spawns type 22
    new Piece(9, 24, 8, 0, 100, 20),    // plane (hero 2, slot 3), spawns type 24, flies 100 ticks
    new Piece(10, 0, 6, 400, 0, 20),    // boomerang (hero 1, slot 1): range = speed in px a frame
    new Piece(11, 0, 4, 100, 0, 30),    // type 38's weapon
    new Piece(12, 0, 4, 150, 0, 30),    // type 29's weapon
    new Piece(13, 0, 4, 200, 0, 30),    // type 36's weapon
    new Piece(14, 0, 5, 250, 0, 40)     // type 40's weapon
  };
  /** [level][layer]: only the length is read; it equals LevelData.mapFiles[level].length. */
  public static int[][] levelTileSets;
  /** [level]: x, y, w, h in pixels per region; empty = no regions. */
  public static int[][] regionRects;
  /** [level]: x, y, w, h in pixels of each region's scroll bounds. */
  public static int[][] regionBounds;
  /** [level][region]: layer indices into MapView.tileSetData; [0] is the buffered base layer. */
  public static int[][][] regionTileSets;
}
