/**
 * The play map: tile planes, terrain flags and where every unit is. Units are kept in two chains
 * of ids: one per tile (firstAt/nextAt) and one per bucket of bucketW x bucketH tiles
 * (firstInBucket/nextInBucket). GameWorld ticks only the buckets whose lock count in bucketLocks is above 0.
 * A moving unit reserves its destination tile (reserve(x, y, u)) until unreserve drops it.
 */
public final class TileMap {
  /** Occupancy bit that flagsAt adds for standing or incoming units. */
  public static final int OCCUPIED = 0x20;
  public int width;
  public int height;
  /** [y][x]: upper byte << 24 | lower byte (tile + 1, 0 = empty). */
  public int[][] cells;
  /** [y][x] object plane (sprite id + 1); MapView drops it once it has read it. */
  public short[][] objectPlane;
  /** [by][bx] lock counts raised by lockRegion. */
  public int[][] bucketLocks;
  /** Per unit id: the flag bits a unit standing in a tile adds to flagsAt (0x20 by default). */
  public byte[] blockBits = new byte[256];
  private byte[][] terrain;
  private byte[][] reserved;
  private byte[][] itemIds;
  private int[][] tileHead;
  private int[][] bucketHead;
  private int[] tileNext = new int[256];
  private int[] bucketNext = new int[256];
  // tile index + 1 of the tile a unit is linked to, and of the tile it reserved (0 = none)
  private int[] linkedAt = new int[256];
  private int[] reservedAt = new int[256];
  private int bucketW;
  private int bucketH;

  /** The arguments are the bucket size in pixels; tiles are 16 px. */
  public TileMap(int bucketWidth, int bucketHeight) {
    // Pixels to tiles: a 64 x 48 px bucket is 4 x 3 tiles. Sizes under 16 px give 0, and bucketOf
    // and load divide by these.
    bucketW = bucketWidth >> 4;
    bucketH = bucketHeight >> 4;
    // Empty until load, so firstInBucket returns 0 and lockRegion does nothing before a map is
    // read.
    bucketLocks = new int[0][0];
    bucketHead = new int[0][0];
    for (int i = 0; i < 256; i++)
      blockBits[i] = OCCUPIED;
    // The most recently constructed map becomes ActorRegistry.map.
    ActorRegistry.map = this;
  }

  /**
   * Reads a .map resource: header, the four planes, the units (spawned through ActorRegistry,
   * ids in file order from 1) and the trigger items (from EventRouter.allocate). A layer file
   * with no units or triggers only replaces the planes.
   */
  public final void load(String path) {
    DataReader r = ResourceLoader.open(path);
    if (r == null)
      throw new RuntimeException("missing " + path);
    try {
      // The header is 'M', 'A', 'P', '1', then version byte 1. The checks short-circuit, so
      // reading stops at the first wrong byte.
      if (r.readByte() != 'M' || r.readByte() != 'A' || r.readByte() != 'P' || r.readByte() != '1' || r.readByte() != 1)
        throw new RuntimeException("bad map " + path);
      // Width and height are unsigned 16-bit values (0..65535).
      width = r.readShort() & 0xFFFF;
      height = r.readShort() & 0xFFFF;
      // 16-byte label, then the tileset id that MapView.readTileSetId reads itself
      r.skip(17);
      cells = new int[height][width];
      terrain = new byte[height][width];
      reserved = new byte[height][width];
      itemIds = new byte[height][width];
      objectPlane = new short[height][width];
      tileHead = new int[height][width];
      // Ceiling division keeps a partial bucket at the edge: 30 tiles wide with 4-tile buckets
      // gives 8 bucket columns.
      bucketLocks = new int[(height + bucketH - 1) / bucketH][(width + bucketW - 1) / bucketW];
      // Same shape as bucketLocks; the length guard covers a map of height 0.
      bucketHead = new int[bucketLocks.length][bucketLocks.length > 0 ? bucketLocks[0].length : 0];
      // A new map invalidates every chain, reservation and per-unit block bit from the previous
      // one.
      for (int i = 0; i < 256; i++) {
        tileNext[i] = bucketNext[i] = linkedAt[i] = reservedAt[i] = 0;
        blockBits[i] = OCCUPIED;
      }
      int x, y;
      // File order is the lower-tile plane, the upper-tile plane, terrain, then objects (shorts),
      // each row by row.
      for (y = 0; y < height; y++)
        for (x = 0; x < width; x++)
          cells[y][x] = r.readByte() & 0xFF;
      // The upper byte goes into bits 24..31, which upperTile reads back with >>>.
      for (y = 0; y < height; y++)
        for (x = 0; x < width; x++)
          cells[y][x] |= (r.readByte() & 0xFF) << 24;
      for (y = 0; y < height; y++)
        for (x = 0; x < width; x++)
          terrain[y][x] = r.readByte();
      for (y = 0; y < height; y++)
        for (x = 0; x < width; x++)
          objectPlane[y][x] = r.readShort();
      int n = r.readShort() & 0xFFFF;
      for (int i = 0; i < n; i++)
        readUnit(r);
      n = r.readShort() & 0xFFFF;
      for (int i = 0; i < n; i++) {
        // All fields of a trigger are read even when it is dropped, so the stream stays aligned.
        x = r.readByte() & 0xFF;
        y = r.readByte() & 0xFF;
        Item item = EventRouter.allocate();
        int mask = r.readInt();
        int script = r.readShort() & 0xFFFF;
        if (item != null && x < width && y < height) {
          item.mask = mask;
          item.script = script;
          // Stored as a byte; itemAt masks it with 0xFF, so ids 1..255 read back unchanged.
          itemIds[y][x] = (byte) item.id;
        }
      }
    } finally {
      // Closed on every path, including a bad header or a short read.
      r.close();
    }
  }

  private void readUnit(DataReader r) {
    Unit u = ActorRegistry.spawn(r.readByte() & 0xFF);
    int col = r.readByte() & 0xFF;
    int row = r.readByte() & 0xFF;
    u.setPosition(col, row);
    u.facingCode = r.readByte();
    u.flags = r.readShort() & 0xFFFF;
    u.baseMoveStep = u.moveStep = r.readByte() & 0xFF;
    u.health = r.readShort();
    u.speed = r.readByte() & 0xFF;
    u.radius = r.readByte() & 0xFF;
    u.power = r.readByte() & 0xFF;
    u.phase = r.readByte() & 0xFF;
    // This per-unit value replaces the OCCUPIED default that load set.
    blockBits[u.id] = r.readByte();
    // A count of 0 leaves moveTable and items as spawn left them.
    int n = r.readByte() & 0xFF;
    if (n > 0) {
      u.moveTable = new int[n][2];
      for (int i = 0; i < n; i++) {
        u.moveTable[i][0] = r.readByte() & 0xFF;
        u.moveTable[i][1] = r.readByte() & 0xFF;
      }
    }
    n = r.readByte() & 0xFF;
    if (n > 0) {
      u.items = new Item[n];
      for (int i = 0; i < n; i++) {
        Item item = EventRouter.allocate();
        // When the pool is empty the unit still gets every item, and the stream stays aligned.
        if (item == null)
          item = new Item();
        item.mask = r.readInt();
        item.script = r.readShort() & 0xFFFF;
        u.items[i] = item;
      }
    }
    // Done last, after every field is read, so the unit enters both chains at its file position.
    place(u, col, row);
  }

  private boolean inside(int x, int y) {
    return x >= 0 && y >= 0 && x < width && y < height;
  }

  /** Terrain flags, 0x20 when a unit stands on or is bound for the tile; 0xFF off the map. */
  public final byte flagsAt(int x, int y) {
    if (!inside(x, y))
      return (byte) 0xFF;
    // Terrain and blockBits sign-extend to int; the final byte cast keeps the low 8 bits intact.
    int f = terrain[y][x];
    // A reserved tile reads as occupied before the moving unit arrives.
    if (reserved[y][x] > 0)
      f |= OCCUPIED;
    for (int id = tileHead[y][x]; id != 0; id = tileNext[id]) {
      Unit u = ActorRegistry.units[id];
      // an open door (animation 1 opening, 2 open) lets units through
      if ((u.unitType == 7 || u.unitType == 8) && (u.animation == 1 || u.animation == 2))
        continue;
      f |= blockBits[id];
    }
    return (byte) f;
  }

  /** Terrain flags only; 0xFF off the map. */
  public final int blockedAt(int x, int y) {
    // Unsigned 0..255, unlike flagsAt, which returns a signed byte.
    return inside(x, y) ? terrain[y][x] & 0xFF : 0xFF;
  }

  /** EventRouter pool index of the tile's trigger item, 0 for none. */
  public final int itemAt(int x, int y) {
    return inside(x, y) ? itemIds[y][x] & 0xFF : 0;
  }

  public final int upperTile(int x, int y) {
    // >>> keeps the result in 0..255 even when bit 31 is set.
    return cells[y][x] >>> 24;
  }

  public final int lowerTile(int x, int y) {
    return cells[y][x] & 0xFF;
  }

  /** Object sprite id + 1 of the tile, 0 for none or once the cache is dropped. */
  public final int objectTypeAt(int x, int y) {
    // objectPlane is null once MapView has dropped it.
    return objectPlane != null && inside(x, y) ? objectPlane[y][x] & 0xFFFF : 0;
  }

  /** First unit id in the tile's chain, 0 for none or off the map. */
  public final int firstAt(int x, int y) {
    return inside(x, y) ? tileHead[y][x] : 0;
  }

  public final int nextAt(int id) {
    // Ids are 1..255; 0 ends a chain, so it is never linked.
    return id > 0 && id < 256 ? tileNext[id] : 0;
  }

  /** First unit id in the bucket's chain, 0 for none or out of range. */
  public final int firstInBucket(int bx, int by) {
    return by >= 0 && by < bucketHead.length && bx >= 0 && bx < bucketHead[by].length ? bucketHead[by][bx] : 0;
  }

  public final int nextInBucket(int id) {
    return id > 0 && id < 256 ? bucketNext[id] : 0;
  }

  /** Bucket column of a tile column, clamped to the map. */
  public final int bucketColumn(int tile) {
    int b = tile / bucketW;
    int n = bucketLocks.length > 0 ? bucketLocks[0].length : 0;
    // Clamped to the last bucket: tile 40 with 4-tile buckets and 8 columns gives 7, not 10.
    return b >= n ? n - 1 : b < 0 ? 0 : b;
  }

  /** Bucket row of a tile row, clamped to the map. */
  public final int bucketRow(int tile) {
    int b = tile / bucketH;
    return b >= bucketLocks.length ? bucketLocks.length - 1 : b < 0 ? 0 : b;
  }

  /** Raises the lock count of the 3 x 3 buckets around (bx, by). */
  public final void lockRegion(int bx, int by) {
    // Buckets off the map are skipped. Counts stack, so each lockRegion needs an unlockRegion at
    // the same bucket.
    for (int y = by - 1; y <= by + 1; y++)
      for (int x = bx - 1; x <= bx + 1; x++)
        if (y >= 0 && y < bucketLocks.length && x >= 0 && x < bucketLocks[y].length)
          bucketLocks[y][x]++;
  }

  /** Lowers the lock count of the 3 x 3 buckets around (bx, by). */
  public final void unlockRegion(int bx, int by) {
    // Counts never drop below 0, so an extra unlock has no effect.
    for (int y = by - 1; y <= by + 1; y++)
      for (int x = bx - 1; x <= bx + 1; x++)
        if (y >= 0 && y < bucketLocks.length && x >= 0 && x < bucketLocks[y].length && bucketLocks[y][x] > 0)
          bucketLocks[y][x]--;
  }

  /**
   * Moves u into tile (x, y): relinks its chains and sets col/row and destCol/destRow. The
   * sub-tile offsets are left alone, so a step keeps its remainder.
   */
  public final void place(Unit u, int x, int y) {
    int id = u.id;
    if (!inside(x, y) || id <= 0 || id >= 256)
      return;
    // -1 means the unit was not linked to any tile.
    int oldBucket = -1;
    if (linkedAt[id] != 0) {
      // The old bucket is read before unlinkTile clears linkedAt.
      oldBucket = bucketOf(linkedAt[id] - 1);
      unlinkTile(id);
    }
    u.col = u.destCol = x;
    u.row = u.destRow = y;
    // Stored + 1 so that 0 means unlinked: on a 30-wide map, tile (5, 2) is stored as 66.
    linkedAt[id] = y * width + x + 1;
    // New units go to the head of the tile chain.
    tileNext[id] = tileHead[y][x];
    tileHead[y][x] = id;
    int bucket = bucketOf(y * width + x);
    // The bucket chain is touched only when the bucket changes, so a move within a bucket keeps
    // its order.
    if (bucket != oldBucket) {
      if (oldBucket >= 0)
        unlinkBucket(id, oldBucket);
      // Decodes by * 1024 + bx, which only works with fewer than 1024 bucket columns.
      int by = bucket / 1024, bx = bucket % 1024;
      bucketNext[id] = bucketHead[by][bx];
      bucketHead[by][bx] = id;
    }
  }

  /** Reserves (x, y) as u's destination, dropping any earlier reservation of u. */
  public final void reserve(int x, int y, Unit u) {
    // A unit holds at most one reservation at a time.
    unreserve(u);
    int id = u.id;
    if (!inside(x, y) || id <= 0 || id >= 256)
      return;
    // A counter, so several units may reserve the same tile.
    reserved[y][x]++;
    reservedAt[id] = y * width + x + 1;
  }

  /** Drops u's reservation, if it has one. */
  public final void unreserve(Unit u) {
    int id = u.id;
    if (id <= 0 || id >= 256 || reservedAt[id] == 0)
      return;
    int t = reservedAt[id] - 1;
    // Inverse of y * width + x + 1; with width 30, the stored value 66 gives t 65, row 2 and
    // column 5.
    reserved[t / width][t % width]--;
    reservedAt[id] = 0;
  }

  /** Retires u: ActorRegistry.sweep() unlinks it at the end of this frame and frees it next frame. */
  public final void retire(Unit u) {
    // Only the flag changes; the unit stays in both chains, and keeps blocking, until sweep
    // unlinks it.
    u.active = false;
  }

  /** Cancels u's pending move: drops the reservation and stops it, centred, on its tile. */
  public final void cancelMove(Unit u) {
    unreserve(u);
    u.destCol = u.col;
    u.destRow = u.row;
    // 8 is the centre of a 16 px tile.
    u.subCol = u.subRow = 8;
  }

  /** Takes u out of both chains and drops its reservation (ActorRegistry.sweep). */
  public final void unlink(Unit u) {
    int id = u.id;
    if (id <= 0 || id >= 256)
      return;
    unreserve(u);
    if (linkedAt[id] != 0) {
      // Must come before unlinkTile, which clears linkedAt.
      unlinkBucket(id, bucketOf(linkedAt[id] - 1));
      unlinkTile(id);
    }
    // Reset so the next unit given this id does not inherit the old block bits.
    blockBits[id] = OCCUPIED;
  }

  // bucket of a tile index, as by * 1024 + bx
  private int bucketOf(int tile) {
    // Width 30, 4 x 3-tile buckets, tile 65 (column 5, row 2): 2 / 3 = 0 and 5 / 4 = 1, giving 0 *
    // 1024 + 1 = 1.
    return tile / width / bucketH * 1024 + tile % width / bucketW;
  }

  private void unlinkTile(int id) {
    int t = linkedAt[id] - 1;
    int x = t % width, y = t / width;
    // The chain is singly linked, so removing a unit from the middle means scanning from the head.
    if (tileHead[y][x] == id)
      tileHead[y][x] = tileNext[id];
    else
      for (int i = tileHead[y][x]; i != 0; i = tileNext[i])
        if (tileNext[i] == id) {
          tileNext[i] = tileNext[id];
          break;
        }
    // These fields are cleared even when the id was not found in the chain.
    tileNext[id] = 0;
    linkedAt[id] = 0;
  }

  private void unlinkBucket(int id, int bucket) {
    int by = bucket / 1024, bx = bucket % 1024;
    if (bucketHead[by][bx] == id)
      bucketHead[by][bx] = bucketNext[id];
    else
      for (int i = bucketHead[by][bx]; i != 0; i = bucketNext[i])
        if (bucketNext[i] == id) {
          bucketNext[i] = bucketNext[id];
          break;
        }
    bucketNext[id] = 0;
  }
}
