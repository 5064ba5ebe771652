/**
 * Holds the mutable state of one actor on a 16-pixel tile grid. That state covers the tile
 * position plus a pixel offset inside it, the home, destination and last-seen tiles, combat
 * numbers, leader and follower links, and a per-type sprite table. reset() returns every field to
 * its initial value so an instance can be reused; setPosition() then places it, and loadSprites()
 * builds the sprite table and, for some types, the slot arrays that addAmmo() and setState()
 * index. setState() turns a state into an animation row, and currentSprite() reads that row at the
 * column given by facingCode, which directionTo() can derive from a target tile.
 */
public final class Unit {
  /**
   * Chooses the per-type branch in blockMask, setState, loadSprites, addAmmo and tickCooldown.
   * Values 0, 1 and 2 are the ones isHero accepts and the only ones for which loadSprites
   * allocates four-slot arrays.
   */
  public int unitType;
  public int id;
  /**
   * blockMask tests only the bit with value 2 here, and only for unit types its own list does not
   * match.
   */
  public int flags;
  public int state;
  /**
   * Row index into sprites; setState writes it, and currentSprite returns null when it is at or
   * past sprites.length.
   */
  public int animation;
  /**
   * Indexed [animation][column], where the column is facingCode with 3 folded to 1; loadSprites
   * leaves unassigned cells null, and reset sets the whole table to null.
   */
  public Sprite[][] sprites;
  /**
   * Four entries for unit types 0 to 2, where addAmmo stores the first piece picked up into slots
   * 1 to 3 and never fills slot 0; assignPiece makes it a single entry.
   */
  public Piece[] slotPieces;
  public int[] delays;
  /**
   * Per-slot count parallel to slotPieces; addAmmo caps positive pickups by a per-type limit but
   * stores a negative quantity as given, and assignPiece starts its single entry at -1.
   */
  public byte[] counts;
  /**
   * Selected slot index; addAmmo sets it on the first pickup while slots 1 to 3 are empty, and
   * setState state 3 for unit types 1 and 2 reads slotPieces at this index.
   */
  public int slot;
  public int counter;
  public int[][] offsets;
  public int pose = 0;
  public boolean active = true;
  public int phase;
  public int step;
  public int blockedTries;
  public int attackTimer;
  /**
   * Tile coordinates; pixelX and pixelY scale them by 16 and add subCol and subRow.
   */
  public int col;
  public int row;
  public int lastSeenCol;
  public int lastSeenRow;
  /**
   * Pixel offsets inside the current tile; setPosition sets both to 8.
   */
  public int subCol;
  public int subRow;
  public int baseMoveStep;
  public int moveStep;
  /**
   * setPosition sets the home, destination and last-seen tiles to the same tile as col and row.
   */
  public int homeCol;
  public int homeRow;
  public int destCol;
  public int destRow;
  /**
   * loadSprites sets 1000 for unit types 0 to 2 only; other types keep the earlier value, which is
   * 0 after reset.
   */
  public int health;
  /**
   * loadSprites copies this and range from catalog piece 8 for type 26 and from piece 10 for types
   * 28, 55 and 56.
   */
  public int projectileType;
  public int radius;
  /**
   * addAmmo follows the focused actor's follower link when that actor is not a hero.
   */
  public Unit leader;
  public Unit follower;
  public int[][] moveTable;
  public int cooldown;
  public int power;
  public Item[] items;
  public int speed;
  public int defense;
  public int armor;
  public int damage;
  public int chaseTargetId;
  public int range;
  /**
   * Facing 0 to 3 as directionTo assigns it: 0 toward a smaller row, 1 toward a larger column, 2
   * toward a larger row, 3 toward a smaller column.
   */
  public byte facingCode;
  public byte idleCode;

  /**
   * Returns every field to the value a freshly built instance has, including pose 0 and active
   * true, so a reused instance carries nothing from its last use. Because sprites, slotPieces,
   * delays and counts become null, loadSprites must run again before currentSprite or addAmmo, and
   * before setState state 3 for unit types 1 and 2.
   */
  public final void reset() {
    unitType = 0;
    id = 0;
    flags = 0;
    state = 0;
    animation = 0;
    sprites = null;
    slotPieces = null;
    delays = null;
    counts = null;
    slot = 0;
    moveTable = null;
    cooldown = 0;
    counter = 0;
    offsets = null;
    pose = 0;
    active = true;
    step = 0;
    phase = 0;
    blockedTries = 0;
    attackTimer = 0;
    col = 0;
    row = 0;
    lastSeenCol = 0;
    lastSeenRow = 0;
    subCol = 0;
    subRow = 0;
    baseMoveStep = 0;
    moveStep = 0;
    homeCol = 0;
    homeRow = 0;
    destCol = 0;
    destRow = 0;
    health = 0;
    projectileType = 0;
    radius = 0;
    leader = null;
    follower = null;
    power = 0;
    items = null;
    speed = 0;
    defense = 0;
    armor = 0;
    damage = 0;
    chaseTargetId = 0;
    range = 0;
    facingCode = 0;
    idleCode = 0;
  }

  /**
   * Makes the new tile also the home, destination and last-seen tile, so the destination equals
   * the current tile, and centres the unit in it. Example: setPosition(3, 5) gives pixelX 3*16+8 =
   * 56 and pixelY 5*16+8 = 88. Facing, animation and all other fields are left unchanged.
   */
  public final void setPosition(int newCol, int newRow) {
    col = newCol;
    row = newRow;
    homeCol = destCol = lastSeenCol = newCol;
    homeRow = destRow = lastSeenRow = newRow;
    // centre of the 16-pixel tile
    subCol = subRow = 8;
  }

  /**
   * Exactly unit types 0, 1 and 2; these are also the types for which loadSprites allocates the
   * four slot arrays addAmmo needs.
   */
  public final boolean isHero() {
    return unitType == 0 || unitType == 1 || unitType == 2;
  }

  /**
   * Absolute pixel position on the horizontal axis; example: col 3 with subCol 8 gives 56.
   */
  public final int pixelX() {
    return col * 16 + subCol;
  }

  /**
   * Same scheme on the vertical axis: row 5 with subRow 8 gives 88.
   */
  public final int pixelY() {
    return row * 16 + subRow;
  }

  /**
   * Example: unit type 4 gets 2. Type 5 with flags 3 has the 2 bit set and gets 49, while with
   * flags 1 it gets 33, so the two fallback masks differ only in the bit with value 16. Types 17,
   * 18 and 20 get 0, so any AND of tile bits with their mask is zero.
   */
  public final int blockMask() {
    // Picks by unit type the terrain flag bits that block the unit. If no type matches, bit 2 of
    // flags chooses between 49 and 33.
    return unitType == 22 || unitType == 31 ? 8 : unitType == 20 ? 0 : unitType == 18 ? 0 : unitType == 17 ? 0 : unitType == 4 ? 2 : unitType == 24 ? 8 : unitType == 37 ? 8 : (flags & 2) != 0 ? 49 : 33;
  }

  /**
   * Compares columns before rows, so a target that differs in both picks 1 or 3 from the column
   * alone. A target on the unit's own tile returns the current facingCode. Example: unit at (4, 4)
   * with target (6, 1) gives 1; target (4, 7) gives 2. The result is returned, not stored in
   * facingCode.
   */
  public final byte directionTo(int tileCol, int tileRow) {
    byte facing = facingCode;
    if(tileCol > col)
      facing = 1;
    else if(tileCol < col)
      facing = 3;
    else if(tileRow > row)
      facing = 2;
    else if(tileRow < row)
      facing = 0;
    return facing;
  }

  public final Sprite currentSprite() {
    // facing 3 reuses the sprite column of facing 1
    byte column = facingCode;
    if(facingCode == 3)
      column = 1;
    // Two fallbacks apply. A column past the end of the row uses column 0, so single-column types
    // such as 7 and 8 show the same cell for every facing, and an animation past the last row
    // gives null. Example: type 4 with animation 2 returns null because it has only rows 0 and 1.
    // A cell loadSprites left empty, such as column 0 for type 12, also comes back null. sprites
    // itself must be non-null here.
    return animation < sprites.length ? sprites[animation][column > sprites[animation].length - 1 ? 0 : column] : null;
  }

  /**
   * Adds quantity of the piece at pieceIndex to the matching slot. The slot number (1 to 3) comes
   * from the unit type and the piece kind; any pairing not listed, or a null piece, lands in slot
   * 0. Requires counts and slotPieces to hold at least 4 entries, so it fits only unit types 0, 1 and
   * 2 after loadSprites().
   */
  public final void addAmmo(int pieceIndex, byte quantity) {
    // The catalog entry is read before the null check, so a null entry is allowed and sends the
    // pickup to slot 0 below; pieceIndex itself must be within Catalog.pieces.
    Piece piece = Catalog.pieces[pieceIndex];
    int slotIndex = 0;
    // allEmpty stays true only when slots 1 to 3 are all empty before this pickup; slot 0 is not
    // checked.
    boolean allEmpty = true;
    int limit = 0;
    for(int i = 1; i < 4; i++)
      if(counts[i] != 0) {
        allEmpty = false;
        break;
      }

    // Each hero type matches three piece kinds, each to its own slot and cap. A kind missing from
    // the type's list keeps slot 0 and cap 0, and some listed kinds also leave the cap at 0.
    if(piece != null) {
      switch(unitType) {
        case 0:
          switch(piece.kind) {
            case 1:
              slotIndex = 1;
              break;
            case 2:
              slotIndex = 2;
              limit = 3;
              break;
            case 3:
              slotIndex = 3;
              limit = 2;
              break;
          }
          break;

        case 1:
          switch(piece.kind) {
            case 4:
              slotIndex = 3;
              limit = 10;
              break;
            case 8:
              slotIndex = 2;
              break;
            case 10:
              slotIndex = 1;
              break;
          }
          break;

        case 2:
          switch(piece.kind) {
            case 5:
              slotIndex = 2;
              limit = 3;
              break;
            case 6:
              slotIndex = 1;
              limit = 3;
              break;
            case 9:
              slotIndex = 3;
              limit = 3;
              break;
          }
          break;
      }
      // Only the first piece for a slot is stored; later pickups into the same slot add to the
      // count without replacing it.
      if(slotIndex > 0 && slotPieces[slotIndex] == null)
        slotPieces[slotIndex] = Catalog.pieces[pieceIndex];
    } else
    switch(unitType) {
      case 0:
        limit = 3;
        break;

      case 2:
        limit = 20;
        break;
    }
    // A negative quantity skips the cap: it overwrites the count and shows the slot's text without
    // a multiplier. The text index is 9 + unitType*4 + slotIndex, so type 1 slot 2 asks for text
    // 15.
    if(quantity < 0) {
      counts[slotIndex] = quantity;
      StageScreen.openDialog(0, null, StageScreen.text(9 + (unitType * 4 + slotIndex)), -1, -1);
    } else {
      // From here limit is the room left in the slot. Example: type 0 picks up kind 2 (slot 2, cap
      // 3) holding 1 with quantity 5: the room is 2, quantity drops to 2, the count becomes 3 and
      // the dialog ends with " X2".
      limit -= counts[slotIndex];
      if(quantity > limit)
        quantity = (byte) limit;
      // With no room, or a zero quantity, the call ends before the count, the dialog or the
      // selected slot changes, so a full slot shows no message.
      if(quantity == 0)
        return;
      counts[slotIndex] += quantity;
      // The dialog shows the capped amount actually added, not the quantity passed in.
      StageScreen.openDialog(0, null, StageScreen.text(9 + (unitType * 4 + slotIndex)) + " X" + quantity, -1, -1);
    }
    // first item picked up while all slots were empty becomes the selected one
    if(slotIndex != 0 && allEmpty) {
      slot = slotIndex;
      // The slot is selected on whichever unit receives the pickup, but the shared slot display
      // below is refreshed only when this unit is the focused actor or, when the focus is not a
      // hero, that actor's follower.
      Unit unit = ActorRegistry.focus;
      if(!unit.isHero())
        unit = unit.follower;
      if(unit == this) {
        // Clears the cached slot display, then copies StageScreen.margin into cursorFlash.
        StageScreen.resetSlotCache();
        StageScreen.cursorFlash = StageScreen.margin;
      }
    }
  }

  /**
   * Type 6, and type 0 while in animation 6, only record the state and keep the current
   * animation. For every other unit the state also picks the animation.
   */
  public final void setState(int newState) {
    // && binds tighter than ||, so the test reads type 6, or type 0 whose animation is 6; in that
    // case even states 3 and 5 leave the animation alone.
    if(unitType == 6 || unitType == 0 && animation == 6)
      state = newState;
    else {
      // Every other unit maps the state to an animation row, and the row may not exist in its
      // sprite table. Example: type 4 has rows 0 and 1, so state 2 sets animation 2 and
      // currentSprite then returns null.
      switch(newState) {
        case 0:
        case 4:
          // States 0 and 4 share row 0.
          animation = 0;
          break;

        case 1:
          animation = 1;
          break;

        case 2:
          animation = 2;
          break;

        case 3:
          // State 3 takes its animation from the kind of the piece in the selected slot.
          // slotPieces[slot] must be non-null here; a kind not listed leaves the animation unchanged.
          if(unitType == 1) {
            switch(slotPieces[slot].kind) {
              case 4:
                animation = 4;
                break;

              case 8:
                animation = 7;
                break;

              case 10:
                animation = 8;
                break;
            }
            // This break leaves the whole switch, so types 1 and 2 never reach the animation 3
            // default below, even for a piece kind not listed.
            break;
          }
          if(unitType == 2) {
            switch(slotPieces[slot].kind) {
              case 5:
                animation = 4;
                break;

              case 6:
                animation = 5;
                break;

              case 9:
                animation = 6;
                break;
            }
            break;
          }
          // Any unit type other than 1 and 2 uses row 3 for state 3 and does not read slotPieces.
          animation = 3;
          break;

        case 5:
          // State 5 gives 9 when coming from animation 5 and 10 from any other.
          if(animation == 5)
            animation = 9;
          else
            animation = 10;
          // For types 0 and 2, whose tables stop at rows 7 and 6, either result makes
          // currentSprite return null; type 1 loads both rows 9 and 10.
          break;

        case 6:
          animation = 6;
          break;

        // States 7 and 8 both map to row 5, and state 9 to row 4, the same rows state 3 can pick
        // for type 2.
        case 7:
          animation = 5;
          break;

        case 8:
          animation = 5;
          break;

        case 9:
          animation = 4;
          break;
      }
      // The state is stored after the animation; a state with no case above is still stored while
      // the animation stays as it was.
      state = newState;
    }
  }

  /**
   * Builds the [animation][column] table for the unit type, loading each cell from
   * StageScreen.spriteLoader by id; unassigned cells stay null, and an unlisted type leaves
   * sprites as it was. Types 0 to 2 also get four-slot arrays and 1000 health, types 29, 36, 38
   * and 40 get one fixed piece through assignPiece, and types 26, 28, 55 and 56 copy
   * projectileType and range from a catalog piece.
   */
  public final void loadSprites() {
    switch(unitType) {
      case 0:
        // Eight rows cover animations 0 to 7, which includes every row setState picks for type 0
        // except 9 and 10 from state 5.
        sprites = new Sprite[8][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(13);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(14);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(12);
        sprites[3][0] = StageScreen.spriteLoader.getAnimation(21, false);
        sprites[3][1] = StageScreen.spriteLoader.getAnimation(21, false);
        sprites[3][2] = StageScreen.spriteLoader.getAnimation(21, false);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(17);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(18);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(16);
        sprites[2][0] = StageScreen.spriteLoader.getSprite(22);
        sprites[2][1] = StageScreen.spriteLoader.getSprite(22);
        sprites[2][2] = StageScreen.spriteLoader.getSprite(22);
        sprites[4][0] = StageScreen.spriteLoader.getSprite(0);
        sprites[4][1] = StageScreen.spriteLoader.getSprite(4);
        sprites[4][2] = StageScreen.spriteLoader.getSprite(13);
        sprites[5][0] = StageScreen.spriteLoader.getSprite(1);
        sprites[5][1] = StageScreen.spriteLoader.getSprite(5);
        sprites[5][2] = StageScreen.spriteLoader.getSprite(13);
        sprites[6][0] = StageScreen.spriteLoader.getSprite(20);
        sprites[6][1] = StageScreen.spriteLoader.getSprite(20);
        sprites[6][2] = StageScreen.spriteLoader.getSprite(20);
        sprites[7][0] = StageScreen.spriteLoader.getAnimation(7, false);
        sprites[7][1] = StageScreen.spriteLoader.getAnimation(8, false);
        sprites[7][2] = StageScreen.spriteLoader.getAnimation(6, false);
        // Index 0 is the slot addAmmo uses for unmatched or null pieces; indices 1 to 3 hold the
        // kinds listed for this type.
        slotPieces = new Piece[4];
        delays = new int[4];
        counts = new byte[4];
        health = 1000;
        break;

      case 1:
        // Eleven rows reach animation 10, and all are filled, so every row setState can choose for
        // type 1 exists; rows 4, 7 and 8 are the ones state 3 picks by piece kind.
        sprites = new Sprite[11][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(24);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(25);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(23);
        sprites[3][0] = StageScreen.spriteLoader.getAnimation(59, false);
        sprites[3][1] = StageScreen.spriteLoader.getAnimation(59, false);
        sprites[3][2] = StageScreen.spriteLoader.getAnimation(59, false);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(28);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(29);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(27);
        sprites[2][0] = StageScreen.spriteLoader.getSprite(60);
        sprites[2][1] = StageScreen.spriteLoader.getSprite(60);
        sprites[2][2] = StageScreen.spriteLoader.getSprite(60);
        sprites[6][0] = StageScreen.spriteLoader.getSprite(34);
        sprites[6][1] = StageScreen.spriteLoader.getSprite(32);
        sprites[6][2] = StageScreen.spriteLoader.getSprite(31);
        sprites[10][0] = StageScreen.spriteLoader.getSprite(54);
        sprites[10][1] = StageScreen.spriteLoader.getSprite(52);
        sprites[10][2] = StageScreen.spriteLoader.getSprite(51);
        sprites[5][0] = StageScreen.spriteLoader.getSprite(38);
        sprites[5][1] = StageScreen.spriteLoader.getSprite(36);
        sprites[5][2] = StageScreen.spriteLoader.getSprite(35);
        sprites[9][0] = StageScreen.spriteLoader.getSprite(58);
        sprites[9][1] = StageScreen.spriteLoader.getSprite(56);
        sprites[9][2] = StageScreen.spriteLoader.getSprite(55);
        sprites[4][0] = StageScreen.spriteLoader.getAnimation(42, false);
        sprites[4][1] = StageScreen.spriteLoader.getAnimation(40, false);
        sprites[4][2] = StageScreen.spriteLoader.getAnimation(39, false);
        sprites[7][0] = StageScreen.spriteLoader.getAnimation(50, false);
        sprites[7][1] = StageScreen.spriteLoader.getAnimation(49, false);
        sprites[7][2] = StageScreen.spriteLoader.getAnimation(47, false);
        sprites[8][0] = StageScreen.spriteLoader.getAnimation(46, false);
        sprites[8][1] = StageScreen.spriteLoader.getAnimation(45, false);
        sprites[8][2] = StageScreen.spriteLoader.getAnimation(43, false);
        slotPieces = new Piece[4];
        delays = new int[4];
        counts = new byte[4];
        health = 1000;
        break;

      case 2:
        // Seven rows cover 0 to 6, including rows 4, 5 and 6 that state 3 picks for type 2.
        sprites = new Sprite[7][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(62);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(63);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(61);
        sprites[3][0] = StageScreen.spriteLoader.getAnimation(93, false);
        sprites[3][1] = StageScreen.spriteLoader.getAnimation(93, false);
        sprites[3][2] = StageScreen.spriteLoader.getAnimation(93, false);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(66);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(67);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(65);
        sprites[2][0] = StageScreen.spriteLoader.getSprite(94);
        sprites[2][1] = StageScreen.spriteLoader.getSprite(94);
        sprites[2][2] = StageScreen.spriteLoader.getSprite(94);
        sprites[4][0] = StageScreen.spriteLoader.getAnimation(72, false);
        sprites[4][1] = StageScreen.spriteLoader.getAnimation(70, false);
        sprites[4][2] = StageScreen.spriteLoader.getAnimation(69, false);
        sprites[5][0] = StageScreen.spriteLoader.getAnimation(76, false);
        sprites[5][1] = StageScreen.spriteLoader.getAnimation(74, false);
        sprites[5][2] = StageScreen.spriteLoader.getAnimation(73, false);
        sprites[6][0] = StageScreen.spriteLoader.getAnimation(80, false);
        sprites[6][1] = StageScreen.spriteLoader.getAnimation(78, false);
        sprites[6][2] = StageScreen.spriteLoader.getAnimation(77, false);
        slotPieces = new Piece[4];
        delays = new int[4];
        counts = new byte[4];
        health = 1000;
        break;

      case 4:
        sprites = new Sprite[2][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(396);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(396);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(396);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(392);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(394);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(391);
        break;

      case 6:
        // Rows 1 and 3 load the same three animation ids; tickCooldown steps row 3 only.
        sprites = new Sprite[4][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(276);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(278);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(275);
        sprites[1][0] = StageScreen.spriteLoader.getAnimation(272, false);
        sprites[1][1] = StageScreen.spriteLoader.getAnimation(273, false);
        sprites[1][2] = StageScreen.spriteLoader.getAnimation(271, false);
        sprites[2][0] = StageScreen.spriteLoader.getSprite(268);
        sprites[2][1] = StageScreen.spriteLoader.getSprite(269);
        sprites[2][2] = StageScreen.spriteLoader.getSprite(267);
        sprites[3][0] = StageScreen.spriteLoader.getAnimation(272, false);
        sprites[3][1] = StageScreen.spriteLoader.getAnimation(273, false);
        sprites[3][2] = StageScreen.spriteLoader.getAnimation(271, false);
        break;

      case 7:
        // One column per row, so currentSprite falls back to column 0 for every facing. Type 8
        // below is the same table without row 3.
        sprites = new Sprite[4][1];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(420);
        sprites[1][0] = StageScreen.spriteLoader.getAnimation(421, false);
        sprites[2][0] = StageScreen.spriteLoader.getSprite(419);
        sprites[3][0] = StageScreen.spriteLoader.getAnimation(422, false);
        break;

      case 8:
        sprites = new Sprite[3][1];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(420);
        sprites[1][0] = StageScreen.spriteLoader.getAnimation(421, false);
        sprites[2][0] = StageScreen.spriteLoader.getSprite(419);
        break;

      case 9:
        // Column 2 reuses the ids of column 0 in every row; row 3 is what tickCooldown steps for
        // this type.
        sprites = new Sprite[5][3];
        sprites[4][0] = StageScreen.spriteLoader.getSprite(298);
        sprites[4][1] = StageScreen.spriteLoader.getSprite(301);
        sprites[4][2] = StageScreen.spriteLoader.getSprite(298);
        sprites[0][0] = StageScreen.spriteLoader.getSprite(307);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(308);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(307);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(300);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(303);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(300);
        sprites[2][0] = StageScreen.spriteLoader.getAnimation(299, false);
        sprites[2][1] = StageScreen.spriteLoader.getAnimation(302, false);
        sprites[2][2] = StageScreen.spriteLoader.getAnimation(299, false);
        sprites[3][0] = StageScreen.spriteLoader.getAnimation(299, false);
        sprites[3][1] = StageScreen.spriteLoader.getAnimation(302, false);
        sprites[3][2] = StageScreen.spriteLoader.getAnimation(299, false);
        break;

      case 10:
        sprites = new Sprite[4][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(309);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(311);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(309);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(314);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(313);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(314);
        sprites[2][0] = StageScreen.spriteLoader.getAnimation(310, false);
        sprites[2][1] = StageScreen.spriteLoader.getAnimation(312, false);
        sprites[2][2] = StageScreen.spriteLoader.getAnimation(310, false);
        sprites[3][0] = StageScreen.spriteLoader.getAnimation(310, false);
        sprites[3][1] = StageScreen.spriteLoader.getAnimation(312, false);
        sprites[3][2] = StageScreen.spriteLoader.getAnimation(310, false);
        break;

      case 11:
        sprites = new Sprite[2][1];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(405);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(406);
        break;

      case 12:
        // Only columns 1 and 2 are filled, so with facing 0 currentSprite returns null; the same
        // holds for types 16, 51, 52 and 53.
        sprites = new Sprite[2][3];
        sprites[0][1] = StageScreen.spriteLoader.getSprite(341);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(338);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(343);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(339);
        break;

      case 13:
        sprites = new Sprite[2][2];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(304);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(305);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(315);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(316);
        break;

      case 14:
        sprites = new Sprite[3][1];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(286);
        sprites[1][0] = StageScreen.spriteLoader.getAnimation(287, false);
        sprites[2][0] = StageScreen.spriteLoader.getSprite(288);
        break;

      case 15:
        sprites = new Sprite[2][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(407);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(407);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(407);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(408);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(408);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(408);
        break;

      case 16:
        sprites = new Sprite[3][3];
        sprites[0][1] = StageScreen.spriteLoader.getSprite(320);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(321);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(324);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(322);
        sprites[2][1] = StageScreen.spriteLoader.getAnimation(266, false);
        sprites[2][2] = StageScreen.spriteLoader.getAnimation(266, false);
        break;

      case 17:
        sprites = new Sprite[2][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(359);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(361);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(359);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(359);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(361);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(359);
        break;

      case 18:
        sprites = new Sprite[2][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(360);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(362);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(360);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(360);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(362);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(360);
        break;

      case 19:
        sprites = new Sprite[5][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(254);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(254);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(254);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(254);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(254);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(254);
        sprites[3][0] = StageScreen.spriteLoader.getAnimation(250, false);
        sprites[3][1] = StageScreen.spriteLoader.getAnimation(250, false);
        sprites[3][2] = StageScreen.spriteLoader.getAnimation(250, false);
        sprites[4][0] = StageScreen.spriteLoader.getSprite(251);
        sprites[4][1] = StageScreen.spriteLoader.getSprite(251);
        sprites[4][2] = StageScreen.spriteLoader.getSprite(251);
        sprites[2][0] = StageScreen.spriteLoader.getAnimation(265, false);
        sprites[2][1] = StageScreen.spriteLoader.getAnimation(265, false);
        sprites[2][2] = StageScreen.spriteLoader.getAnimation(265, false);
        break;

      case 20:
        sprites = new Sprite[2][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(510);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(510);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(510);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(510);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(510);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(510);
        break;

      case 21:
        sprites = new Sprite[7][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(96);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(97);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(95);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(100);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(101);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(99);
        sprites[3][0] = StageScreen.spriteLoader.getSprite(104);
        sprites[3][1] = StageScreen.spriteLoader.getSprite(105);
        sprites[3][2] = StageScreen.spriteLoader.getSprite(103);
        sprites[2][0] = StageScreen.spriteLoader.getAnimation(445, false);
        sprites[2][1] = StageScreen.spriteLoader.getAnimation(445, false);
        sprites[2][2] = StageScreen.spriteLoader.getAnimation(445, false);
        sprites[4][0] = StageScreen.spriteLoader.getSprite(110);
        sprites[4][1] = StageScreen.spriteLoader.getSprite(109);
        sprites[4][2] = StageScreen.spriteLoader.getSprite(107);
        sprites[5][0] = StageScreen.spriteLoader.getAnimation(114, false);
        sprites[5][1] = StageScreen.spriteLoader.getAnimation(112, false);
        sprites[5][2] = StageScreen.spriteLoader.getAnimation(111, false);
        sprites[6][0] = StageScreen.spriteLoader.getAnimation(118, false);
        sprites[6][1] = StageScreen.spriteLoader.getAnimation(116, false);
        sprites[6][2] = StageScreen.spriteLoader.getAnimation(115, false);
        break;

      case 23:
        sprites = new Sprite[2][1];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(233);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(233);
        break;

      case 26:
        // Row 1 is left null here and for type 28. Catalog piece 8 must be non-null for the
        // projectileType and range copies below.
        sprites = new Sprite[3][1];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(249);
        sprites[2][0] = StageScreen.spriteLoader.getAnimation(266, false);
        projectileType = Catalog.pieces[8].projectileType;
        range = Catalog.pieces[8].range;
        break;

      case 28:
        sprites = new Sprite[3][1];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(255);
        sprites[2][0] = StageScreen.spriteLoader.getAnimation(266, false);
        projectileType = Catalog.pieces[10].projectileType;
        range = Catalog.pieces[10].range;
        break;

      case 29:
        // assignPiece runs after this table is built and gives the type one slot holding piece 12
        // with count -1; types 36, 38 and 40 do the same with pieces 13, 11 and 14.
        sprites = new Sprite[7][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(162);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(163);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(161);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(166);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(167);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(165);
        sprites[3][0] = StageScreen.spriteLoader.getAnimation(170, false);
        sprites[3][1] = StageScreen.spriteLoader.getAnimation(171, false);
        sprites[3][2] = StageScreen.spriteLoader.getAnimation(169, false);
        sprites[2][0] = StageScreen.spriteLoader.getAnimation(445, false);
        sprites[2][1] = StageScreen.spriteLoader.getAnimation(445, false);
        sprites[2][2] = StageScreen.spriteLoader.getAnimation(445, false);
        sprites[4][0] = StageScreen.spriteLoader.getSprite(174);
        sprites[4][1] = StageScreen.spriteLoader.getSprite(175);
        sprites[4][2] = StageScreen.spriteLoader.getSprite(173);
        sprites[5][0] = StageScreen.spriteLoader.getAnimation(178, false);
        sprites[5][1] = StageScreen.spriteLoader.getAnimation(179, false);
        sprites[5][2] = StageScreen.spriteLoader.getAnimation(177, false);
        sprites[6][0] = StageScreen.spriteLoader.getAnimation(182, false);
        sprites[6][1] = StageScreen.spriteLoader.getAnimation(183, false);
        sprites[6][2] = StageScreen.spriteLoader.getAnimation(181, false);
        assignPiece(12);
        break;

      case 30:
        sprites = new Sprite[2][1];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(236);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(236);
        break;

      case 32:
        sprites = new Sprite[2][1];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(230);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(230);
        break;

      case 33:
        sprites = new Sprite[2][1];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(237);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(237);
        break;

      case 34:
        sprites = new Sprite[2][1];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(238);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(238);
        break;

      case 35:
        sprites = new Sprite[3][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(225);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(226);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(225);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(222);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(224);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(222);
        sprites[2][0] = StageScreen.spriteLoader.getAnimation(445, false);
        sprites[2][1] = StageScreen.spriteLoader.getAnimation(445, false);
        sprites[2][2] = StageScreen.spriteLoader.getAnimation(445, false);
        break;

      case 36:
        sprites = new Sprite[10][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(135);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(141);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(134);
        sprites[3][0] = StageScreen.spriteLoader.getAnimation(139, false);
        sprites[3][1] = StageScreen.spriteLoader.getAnimation(138, false);
        sprites[3][2] = StageScreen.spriteLoader.getAnimation(137, false);
        sprites[2][0] = StageScreen.spriteLoader.getAnimation(445, false);
        sprites[2][1] = StageScreen.spriteLoader.getAnimation(445, false);
        sprites[2][2] = StageScreen.spriteLoader.getAnimation(445, false);
        sprites[4][0] = StageScreen.spriteLoader.getSprite(143);
        sprites[4][1] = StageScreen.spriteLoader.getSprite(145);
        sprites[4][2] = StageScreen.spriteLoader.getSprite(131);
        sprites[5][0] = StageScreen.spriteLoader.getAnimation(148, false);
        sprites[5][1] = StageScreen.spriteLoader.getAnimation(150, false);
        sprites[5][2] = StageScreen.spriteLoader.getAnimation(132, false);
        sprites[6][0] = StageScreen.spriteLoader.getAnimation(148, false);
        sprites[6][1] = StageScreen.spriteLoader.getAnimation(150, false);
        sprites[6][2] = StageScreen.spriteLoader.getAnimation(132, false);
        sprites[7][0] = StageScreen.spriteLoader.getAnimation(147, false);
        sprites[7][1] = StageScreen.spriteLoader.getAnimation(146, false);
        sprites[7][2] = StageScreen.spriteLoader.getAnimation(133, false);
        sprites[8][0] = StageScreen.spriteLoader.getSprite(122);
        sprites[8][1] = StageScreen.spriteLoader.getSprite(128);
        sprites[8][2] = StageScreen.spriteLoader.getSprite(119);
        sprites[9][0] = StageScreen.spriteLoader.getAnimation(126, false);
        sprites[9][1] = StageScreen.spriteLoader.getAnimation(125, false);
        sprites[9][2] = StageScreen.spriteLoader.getAnimation(123, false);
        assignPiece(13);
        break;

      case 37:
        sprites = new Sprite[3][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(156);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(157);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(155);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(156);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(157);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(155);
        sprites[2][0] = StageScreen.spriteLoader.getAnimation(445, false);
        sprites[2][1] = StageScreen.spriteLoader.getAnimation(445, false);
        sprites[2][2] = StageScreen.spriteLoader.getAnimation(445, false);
        break;

      case 38:
        sprites = new Sprite[2][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(192);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(191);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(189);
        sprites[1][0] = StageScreen.spriteLoader.getAnimation(196, false);
        sprites[1][1] = StageScreen.spriteLoader.getAnimation(195, false);
        sprites[1][2] = StageScreen.spriteLoader.getAnimation(193, false);
        assignPiece(11);
        break;

      case 39:
        // Row 0 is left null, so animation 0 gives null from currentSprite for this type.
        sprites = new Sprite[4][1];
        sprites[1][0] = StageScreen.spriteLoader.getSprite(207);
        sprites[3][0] = StageScreen.spriteLoader.getAnimation(206, false);
        sprites[2][0] = StageScreen.spriteLoader.getAnimation(208, false);
        break;

      case 40:
        sprites = new Sprite[4][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(210);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(211);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(209);
        sprites[3][0] = StageScreen.spriteLoader.getAnimation(214, false);
        sprites[3][1] = StageScreen.spriteLoader.getAnimation(215, false);
        sprites[3][2] = StageScreen.spriteLoader.getAnimation(213, false);
        assignPiece(14);
        break;

      case 42:
        sprites = new Sprite[2][1];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(235);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(235);
        break;

      case 43:
        sprites = new Sprite[2][1];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(234);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(234);
        break;

      case 44:
        sprites = new Sprite[3][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(90);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(91);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(89);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(87);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(83);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(81);
        sprites[2][0] = StageScreen.spriteLoader.getAnimation(88, false);
        sprites[2][1] = StageScreen.spriteLoader.getAnimation(84, false);
        sprites[2][2] = StageScreen.spriteLoader.getAnimation(82, false);
        break;

      case 45:
        sprites = new Sprite[4][1];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(397);
        sprites[1][0] = StageScreen.spriteLoader.getAnimation(399, false);
        sprites[2][0] = StageScreen.spriteLoader.getSprite(398);
        sprites[3][0] = StageScreen.spriteLoader.getAnimation(400, false);
        break;

      case 46:
        sprites = new Sprite[4][1];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(286);
        sprites[1][0] = StageScreen.spriteLoader.getAnimation(287, false);
        sprites[2][0] = StageScreen.spriteLoader.getSprite(288);
        sprites[3][0] = StageScreen.spriteLoader.getAnimation(289, false);
        break;

      case 47:
        sprites = new Sprite[2][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(162);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(163);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(161);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(162);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(163);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(161);
        break;

      case 48:
        // Only column 1 is filled here and for types 49 and 54, so only facings 1 and 3 return a
        // sprite; type 50 fills only column 0, so only facing 0 does.
        sprites = new Sprite[2][3];
        sprites[0][1] = StageScreen.spriteLoader.getSprite(600);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(600);
        break;

      case 49:
        sprites = new Sprite[2][3];
        sprites[0][1] = StageScreen.spriteLoader.getSprite(597);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(597);
        break;

      case 50:
        sprites = new Sprite[2][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(228);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(228);
        break;

      case 51:
        sprites = new Sprite[2][3];
        sprites[0][1] = StageScreen.spriteLoader.getSprite(427);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(425);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(429);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(426);
        break;

      case 52:
        sprites = new Sprite[2][3];
        sprites[0][1] = StageScreen.spriteLoader.getSprite(439);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(437);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(441);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(438);
        break;

      case 53:
        sprites = new Sprite[2][3];
        sprites[0][1] = StageScreen.spriteLoader.getSprite(433);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(431);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(435);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(432);
        break;

      case 54:
        sprites = new Sprite[2][3];
        sprites[0][1] = StageScreen.spriteLoader.getSprite(601);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(601);
        break;

      case 55:
        // Types 55 and 56 use one sprite id for every cell of rows 0 and 1 and take projectileType
        // and range from catalog piece 10, as type 28 does.
        sprites = new Sprite[3][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(617);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(617);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(617);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(617);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(617);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(617);
        sprites[2][0] = StageScreen.spriteLoader.getAnimation(266, false);
        sprites[2][1] = StageScreen.spriteLoader.getAnimation(266, false);
        sprites[2][2] = StageScreen.spriteLoader.getAnimation(266, false);
        projectileType = Catalog.pieces[10].projectileType;
        range = Catalog.pieces[10].range;
        break;

      case 56:
        sprites = new Sprite[3][3];
        sprites[0][0] = StageScreen.spriteLoader.getSprite(618);
        sprites[0][1] = StageScreen.spriteLoader.getSprite(618);
        sprites[0][2] = StageScreen.spriteLoader.getSprite(618);
        sprites[1][0] = StageScreen.spriteLoader.getSprite(618);
        sprites[1][1] = StageScreen.spriteLoader.getSprite(618);
        sprites[1][2] = StageScreen.spriteLoader.getSprite(618);
        sprites[2][0] = StageScreen.spriteLoader.getAnimation(266, false);
        sprites[2][1] = StageScreen.spriteLoader.getAnimation(266, false);
        sprites[2][2] = StageScreen.spriteLoader.getAnimation(266, false);
        projectileType = Catalog.pieces[10].projectileType;
        range = Catalog.pieces[10].range;
        break;
    }
  }

  /**
   * For types 6, 9 and 10 only, calls nextFrame on each of the three row-3 sprites, then sets each
   * one's frame to one less than the frame it then reports. loadSprites fills all three row-3
   * cells for exactly these types; a type added here needs the same, or the call fails on a null
   * cell. Any other type returns without doing anything.
   */
  public final void tickCooldown() {
    switch(unitType) {
      case 6:
        for(int i = 0; i < 3; i++) {
          sprites[3][i].nextFrame();
          sprites[3][i].setFrame(sprites[3][i].getFrame() - 1);
        }

        break;

      case 9:
        for(int j = 0; j < 3; j++) {
          sprites[3][j].nextFrame();
          sprites[3][j].setFrame(sprites[3][j].getFrame() - 1);
        }

        break;

      case 10:
        for(int k = 0; k < 3; k++) {
          sprites[3][k].nextFrame();
          sprites[3][k].setFrame(sprites[3][k].getFrame() - 1);
        }

        break;
    }
  }

  /**
   * Replaces any slot arrays with a single entry holding catalog piece pieceIndex and a count of
   * -1.
   */
  private void assignPiece(int pieceIndex) {
    // Used by loadSprites for types 29, 36, 38 and 40. With only index 0, slot must stay 0 for any
    // slot-indexed lookup, and the stored entry is the catalog's own Piece reference.
    slotPieces = new Piece[1];
    slotPieces[0] = Catalog.pieces[pieceIndex];
    delays = new int[1];
    delays[0] = 0;
    counts = new byte[1];
    counts[0] = -1;
  }

  /**
   * Loads a 3x3 table of animation ids; -1 leaves that cell null. Rows 0 and 1 pass true and row 2
   * passes false to getAnimation. animationIds must be at least 3x3.
   */
  public final void loadSpriteTable(int[][] animationIds) {
    // Always a fresh 3x3 table that replaces whatever loadSprites built; rows or columns of
    // animationIds beyond the third are ignored. Example: a first row {5, -1, 7} leaves
    // sprites[0][1] null, so animation 0 with facing 1 or 3 gives null from currentSprite.
    sprites = new Sprite[3][3];
    for(int i = 0; i < 3; i++) {
      for(int j = 0; j < 3; j++)
        if(animationIds[i][j] != -1)
          sprites[i][j] = StageScreen.spriteLoader.getAnimation(animationIds[i][j], i != 2);
    }
  }
}
