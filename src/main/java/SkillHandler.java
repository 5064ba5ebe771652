/**
 * Items and damage. handleEvent takes the use requests (class 0x40000000: source = unit id,
 * param = slot) that GameWorld.handleTurn sends; useSkill does the effect once the use animation
 * has run (GameWorld.tickActor, state 3) or when a guard fires; hit applies damage.
 */
public final class SkillHandler {
  private TileMap map;

  public SkillHandler(TileMap map) {
    this.map = map;
  }

  public final void handleEvent(Event e) {
    // Events from unknown unit ids are ignored.
    Unit u = ActorRegistry.find(e.source);
    if (u == null)
      return;
    // The puppet key of hero 2 (GameWorld.handleTurn) sets the puppet off, as handleTurn does when
    // the puppet itself has the focus; GameWorld then runs its phase timer and removes it.
    if (u.unitType == 19) {
      // A puppet already out of play or already set off is not set off twice.
      if (u.state == 2 || u.state == 3)
        return;
      // Its tile reservation is given up before the state changes.
      map.unreserve(u);
      u.setState(3);
      rewind(u);
      sound(10);
      // The puppet's follower is the hero who put it down, since spawn links the two both ways.
      if (ActorRegistry.focus == u)
        ActorRegistry.focus = u.follower;
      return;
    }
    int slot = e.param;
    // Slot 0 (hero 0's dial-hint item) is used up by the dial puzzle, not here.
    if (!u.isHero() || u.state != 0 || u.slotPieces == null || slot <= 0 || slot >= u.slotPieces.length || u.slotPieces[slot] == null)
      return;
    Piece p = u.slotPieces[slot];
    // A negative count means no limit.
    if (u.counts[slot] > 0)
      u.counts[slot]--;
    // The reload starts at use, even when spawn later puts nothing down.
    u.delays[slot] = p.reloadTime;
    if (u.unitType == 0 && p.kind == 3) {
      // Hide: pose 6 while the step timer runs; GameWorld ends it (or handleTurn on interaction).
      // The state stays 0, since setState keeps animation 6 for hero 0.
      u.step = p.duration;
      u.animation = 6;
      sound(26);
      return;
    }
    // A hidden hero 0 keeps its pose (setState would leave it in state 3 till the hide ends).
    if (u.unitType != 0 || u.animation != 6) {
      u.setState(3);
      rewind(u);
    }
    if (u.unitType == 0 && p.kind == 1) {
      // Speed shoes: double speed until the phase timer runs out (GameWorld restores baseMoveStep).
      u.phase = p.duration;
      u.moveStep = u.baseMoveStep << 1;
      sound(15);
    }
  }

  /**
   * The effect of piece p used by u toward tile (x, y); 0, 0 means u's facing. Kinds 5, 8 and 9
   * put the gadget unit (p.projectileType) on the tile in front of u; every other kind shoots
   * along the line, up to p.range tiles. True when a gadget was put down.
   */
  public final boolean useSkill(Unit u, Piece p, int x, int y) {
    // facingCode may carry more than the direction, so only f & 3 is used for the shot.
    int f = x == 0 && y == 0 ? u.facingCode : u.directionTo(x, y);
    switch (p.kind) {
      case 5:
      case 8:
      case 9:
        return spawn(u, p);
      default:
        shoot(u, p, f & 3);
        return false;
    }
  }

  /**
   * Takes damage off target's health. While it blinks (attackTimer) it takes no more. At 0 it
   * goes out of play (state 2); a hero at 0 fails the mission.
   */
  public final void hit(Unit attacker, Unit target, int damage) {
    if (target == null || target.state == 2 || target.attackTimer > 0)
      return;
    // Health may go below 0 here; it is clamped to 0 below.
    target.health -= damage;
    // 20 frames of blinking, one second at 20 frames per second.
    target.attackTimer = 20;
    if (target.health > 0)
      return;
    target.health = 0;
    target.setState(2);
    if (target.isHero())
      Messages.send(0x02000001, 0, 0, 0);
  }

  // The first unit of the other side with health, in line from u, is hit. Walls (terrain bits 1
  // or 8), the map edge and closed doors stop the shot.
  private void shoot(Unit u, Piece p, int f) {
    for (int i = 1; i <= p.range; i++) {
      int x = u.col + ActorUpdater.DX[f] * i;
      int y = u.row + ActorUpdater.DY[f] * i;
      // The tile is checked before its units, so a wall tile stops the shot even with a unit on
      // it.
      if ((map.blockedAt(x, y) & 9) != 0)
        return;
      for (Unit o = ActorRegistry.find(map.firstAt(x, y)); o != null; o = ActorRegistry.find(map.nextAt(o.id))) {
        // Units out of play or at 0 health, which includes most gadgets, are passed over.
        if (o.health > 0 && o.state != 2 && friendly(o) != friendly(u)) {
          hit(u, o, p.damage);
          return;
        }
        // A closed door stops the shot even though it is not a target.
        if (ActorUpdater.closedDoor(o))
          return;
      }
    }
  }

  // heroes and their gadgets
  private static boolean friendly(Unit o) {
    return o.isHero() || o.unitType == 19 || o.unitType == 22 || o.unitType == 24;
  }

  private boolean spawn(Unit u, Piece p) {
    // One tile ahead. & 3 keeps the index inside DX and DY.
    int x = u.col + ActorUpdater.DX[u.facingCode & 3];
    int y = u.row + ActorUpdater.DY[u.facingCode & 3];
    Unit g = ActorRegistry.spawn(p.projectileType);
    // A gadget that cannot stand on that tile is reset and dropped.
    if (g != null && (map.flagsAt(x, y) & g.blockMask()) != 0) {
      g.reset();
      g = null;
    }
    if (g == null) {
      // nothing put down: the item is not used up
      if (u.counts[u.slot] >= 0)
        u.counts[u.slot]++;
      return false;
    }
    g.setPosition(x, y);
    g.facingCode = u.facingCode;
    // The lasso (22) flies out p.range tiles at 8 sub-pixels a tick and hits what it reels in for
    // p.damage; the puppet (19) and the plane (24) go at the hero's speed for p.duration ticks.
    g.baseMoveStep = g.moveStep = g.unitType == 22 ? 8 : u.baseMoveStep;
    g.phase = g.unitType == 22 ? p.range : p.duration;
    g.damage = p.damage;
    // The puppet has 1 health, so one hit takes it out. Lasso and plane start at 0, which shoot()
    // skips.
    g.health = g.unitType == 19 ? 1 : 0;
    // Two-way link: the hero finds its gadget, and focus can go back to the hero.
    g.follower = u;
    u.follower = g;
    g.loadSprites();
    if (g.sprites == null)
      g.sprites = new Sprite[3][1];
    map.place(g, x, y);
    // flyers do not block the way
    if (g.blockMask() == 8)
      map.blockBits[g.id] = 0;
    // the puppet and the plane are steered like the hero; the lasso flies by itself
    if (g.unitType != 22)
      ActorRegistry.focus = g;
    if (g.unitType == 24)
      sound(22);
    else if (g.unitType == 19)
      sound(9);
    return true;
  }

  // restarts the one-shot of the current animation
  private static void rewind(Unit u) {
    Sprite s = u.currentSprite();
    if (s != null)
      s.setFrame(0);
  }

  private static void sound(int n) {
    StageScreen.queueSound((byte) n, (byte) 1);
  }
}
