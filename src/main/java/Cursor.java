/**
 * The game session (StageScreen.world): the world (scene) and its view (level), player input,
 * the frame tick and the map drawing. The statics are the play-screen HUD state.
 */
public final class Cursor {
  public GameWorld scene;
  public MapView level;
  /** Input/HUD mode: 1 locks input, 5 offers recall (right soft) while subMode is 0. */
  public static int mode;
  public static int subMode;
  /** 8.8 fixed-point pixel position of the map arrow; -1 hides it. */
  public static int posX = -1;
  public static int posY = -1;
  /** While above 0 the HUD bar is drawn; counts down once a frame. */
  public static int hudTimer;

  public Cursor() {
    scene = new GameWorld();
    level = new MapView(scene);
    // These fields are static and outlive a session, so each new session resets them.
    mode = subMode = hudTimer = 0;
    posX = posY = -1;
  }

  /** Loads the level's map and units, and picks the focus: the type 0 hero, else the first hero. */
  public final void load(int id) {
    scene.loadMap(id);
    Unit hero = null;
    for (int i = 1; i < ActorRegistry.units.length; i++) {
      Unit u = ActorRegistry.units[i];
      // Another hero only replaces the current pick when it is type 0 and the pick is not, so the
      // type 0 hero wins, else the lowest id.
      if (u.id != 0 && u.isHero() && (hero == null || u.unitType == 0 && hero.unitType != 0))
        hero = u;
    }
    ActorRegistry.focus = hero;
    ActorRegistry.playerId = hero != null ? hero.id : 0;
  }

  /** Prepares the view once units and sprites are loaded; the start tile is the focus's. */
  public final void start(int id) {
    level.loadMap();
    MapView.createBuffer();
    Unit u = ActorRegistry.focus;
    if (u != null) {
      level.startX = u.col;
      level.startY = u.row;
    }
    mode = subMode = hudTimer = 0;
    posX = posY = -1;
  }

  /** Reads the play keys, then ticks the world. */
  public final void update() {
    if (hudTimer > 0)
      hudTimer--;
    Unit u = ActorRegistry.focus;
    // While the deployed puppet has the focus, right soft calls it back (mode 5).
    int m = u != null && u.unitType == 19 ? 5 : 0;
    // Only modes 0 and 5 switch here; other modes, such as 1, are left alone. The slot cache is
    // reset so the HUD shows the new mode.
    if ((mode == 0 || mode == 5) && mode != m) {
      mode = m;
      StageScreen.resetSlotCache();
    }
    if (mode != 1 && u != null) {
      // One direction counts per tick, in the order up, down, left, right.
      if (StageScreen.isHeld(16388))
        GameWorld.moveActor(u, (byte) 0);
      else if (StageScreen.isHeld(33024))
        GameWorld.moveActor(u, (byte) 2);
      else if (StageScreen.isHeld(65552))
        GameWorld.moveActor(u, (byte) 3);
      else if (StageScreen.isHeld(131136))
        GameWorld.moveActor(u, (byte) 1);
      // Actions fire on a press, not while held, and at most one runs per tick.
      if (StageScreen.isPressed(262176))
        scene.handleTurn(u);
      else if (StageScreen.isPressed(2))
        selectSlot(u, 1);
      else if (StageScreen.isPressed(8))
        selectSlot(u, 2);
      else if (StageScreen.isPressed(0x80))
        selectSlot(u, 3);
      else if (StageScreen.isPressed(8192)) {
        if (mode == 5 && subMode == 0)
          scene.bumpTarget(u);
        else if (StageScreen.hasItems)
          StageScreen.setScreen(23);
      }
    }
    scene.update();
  }

  // keys 1, 3 and 7 pick slot 1, 2 or 3 of the hero when it holds that item
  private void selectSlot(Unit u, int slot) {
    // A remote picks the slot of its hero through follower.
    if (!u.isHero())
      u = u.follower;
    // A count of 0 means the item is used up, so the slot cannot be picked.
    if (u == null || u.slotPieces == null || u.slotPieces[slot] == null || u.counts[slot] == 0)
      return;
    u.slot = slot;
    StageScreen.resetSlotCache();
    StageScreen.cursorFlash = StageScreen.margin;
  }

  /** Steps the map animations and draws the map with its units. */
  public final void animate() {
    MapView.updateAnimations();
    level.render();
  }

  public final void destroy() {
    level.release();
    // Units and the alarm are static, so they must be cleared for the next session.
    ActorRegistry.reset();
    UnitController.alertActive = false;
  }
}
