/**
 * Stage and puzzle tables read from the resource "/levels" (see load()). Per-level tables are
 * indexed by level id; the per-level region tables go to Catalog.
 */
public final class LevelData {
  /** [room][floor][slot] -> level id. */
  public static byte[][][] stages;
  /** [level]: layer map files. */
  public static String[][] mapFiles;
  /** [level]: sprite ids requested while the level loads. */
  public static short[][] stageSprites;
  /** [puzzle]: {mode (0 dial, 1 hex), op}. */
  public static byte[][] puzzles;
  public static byte[] dialStart;
  public static byte[] dialShift;
  public static byte[] dialAnswer;
  /** [set]: dial indices. */
  public static byte[][] dialSets;
  /** [map]: w, h, startX, startY, cursorX, cursorY, then w * h cells. */
  public static short[][] hexMaps;

  /**
   * Reads "/levels" once; later calls do nothing. Layout (big-endian, u8 counts):
   * R rooms x {F floors x {S slots x u8 level}}; L levels x {M x utf map file; u16 N x u16
   * sprite; G regions x {4 x s16 rect; 4 x s16 bounds; K x u8 layer}}; P x {u8 mode, u8 op};
   * D x {u8 start, u8 shift, u8 answer}; Q x {n x u8 dial}; H x {u16 count x s16}.
   */
  public static final void load() {
    // stages is assigned last, so it is non-null only after a complete read.
    if (stages != null)
      return;
    DataReader r = ResourceLoader.open("/levels");
    // A missing level file is fatal: the unchecked exception leaves no half-null tables to check
    // for.
    if (r == null)
      throw new RuntimeException("missing /levels");
    try {
      // Every count is an unsigned byte, so at most 255 rooms, floors per room and slots per
      // floor.
      byte[][][] st = new byte[u8(r)][][];
      for (int i = 0; i < st.length; i++) {
        st[i] = new byte[u8(r)][];
        for (int j = 0; j < st[i].length; j++) {
          st[i][j] = new byte[u8(r)];
          for (int k = 0; k < st[i][j].length; k++)
            st[i][j][k] = r.readByte();
        }
      }
      int n = u8(r);
      mapFiles = new String[n][];
      stageSprites = new short[n][];
      // Catalog's per-level tables are replaced before the read finishes. A retry after a failure
      // allocates them again.
      Catalog.levelTileSets = new int[n][];
      Catalog.regionRects = new int[n][];
      Catalog.regionBounds = new int[n][];
      Catalog.regionTileSets = new int[n][][];
      for (int l = 0; l < n; l++) {
        mapFiles[l] = new String[u8(r)];
        for (int i = 0; i < mapFiles[l].length; i++)
          mapFiles[l][i] = r.readUTF();
        // One entry per layer file. This loader leaves every entry 0.
        Catalog.levelTileSets[l] = new int[mapFiles[l].length];
        // & 0xFFFF reads the count unsigned, up to 65535 sprites.
        stageSprites[l] = new short[r.readShort() & 0xFFFF];
        for (int i = 0; i < stageSprites[l].length; i++)
          stageSprites[l][i] = r.readShort();
        int g = u8(r);
        // Four values per region, flattened: region 2 uses indices 8..11.
        Catalog.regionRects[l] = new int[g * 4];
        Catalog.regionBounds[l] = new int[g * 4];
        Catalog.regionTileSets[l] = new int[g][];
        for (int i = 0; i < g; i++) {
          for (int k = 0; k < 4; k++)
            Catalog.regionRects[l][i * 4 + k] = r.readShort();
          for (int k = 0; k < 4; k++)
            Catalog.regionBounds[l][i * 4 + k] = r.readShort();
          Catalog.regionTileSets[l][i] = new int[u8(r)];
          for (int k = 0; k < Catalog.regionTileSets[l][i].length; k++)
            Catalog.regionTileSets[l][i][k] = u8(r);
        }
      }
      // Each puzzle entry is always 2 bytes, mode then op.
      puzzles = new byte[u8(r)][2];
      for (int i = 0; i < puzzles.length; i++) {
        puzzles[i][0] = r.readByte();
        puzzles[i][1] = r.readByte();
      }
      n = u8(r);
      // Three parallel tables, one entry per dial index.
      dialStart = new byte[n];
      dialShift = new byte[n];
      dialAnswer = new byte[n];
      for (int i = 0; i < n; i++) {
        dialStart[i] = r.readByte();
        dialShift[i] = r.readByte();
        dialAnswer[i] = r.readByte();
      }
      dialSets = new byte[u8(r)][];
      for (int i = 0; i < dialSets.length; i++) {
        dialSets[i] = new byte[u8(r)];
        for (int k = 0; k < dialSets[i].length; k++)
          dialSets[i][k] = r.readByte();
      }
      hexMaps = new short[u8(r)][];
      for (int i = 0; i < hexMaps.length; i++) {
        // The count is unsigned and covers header plus cells: w 3, h 2 gives 6 + 6 = 12 shorts.
        hexMaps[i] = new short[r.readShort() & 0xFFFF];
        for (int k = 0; k < hexMaps[i].length; k++)
          hexMaps[i][k] = r.readShort();
      }
      // set last, so a failed read is tried again by the next load()
      stages = st;
    } finally {
      // Runs on failure too; the exception still reaches the caller.
      r.close();
    }
  }

  private static int u8(DataReader r) {
    // Masking turns the signed byte into 0..255, so 0xFF reads as 255, not -1.
    return r.readByte() & 0xFF;
  }
}
