/**
 * Per-tick behaviour that GameWorld.tickActor hands over by unit type: doors (7, 8), two-state
 * switches and barriers (6, 9, 10, 14, 45, 46), the heroes' gadgets (19, 22, 24) and the guards
 * (21, 29, 36, 37, 38, 40). Guards and gadgets move only by posting move orders (0x80000001)
 * like the player's keys, so UnitController does the collision and the reservations.
 */
public final class ActorUpdater {
  /** Tile steps for the facings 0 up, 1 right, 2 down, 3 left. */
  static final int[] DX = {0, 1, 0, -1};
  /**
   * Both tables are indexed by facingCode & 3.
   */
  static final int[] DY = {-1, 0, 1, 0};
  /** How far a guard sees when its map record gives no radius (Unit.radius), in tiles. */
  private static final int SIGHT = 5;
  /** Ticks a guard keeps chasing after it last saw its target. */
  private static final int CHASE = 60;
  /** Ticks an open type 7 door waits, its doorway empty, before it closes. */
  private static final int DOOR_TIME = 40;
  private TileMap map;
  private PathFinder finder;

  public ActorUpdater(TileMap map) {
    this.map = map;
    this.finder = new PathFinder(map);
  }

  /**
   * Switch and barrier events (class 0x20000000 | 8, source = unit id; StageScreen's door groups
   * and scripts send them): 9/10 go off (0 -> 2 -> 1) or on again (1 -> 3 -> 0); 14, 45 and 46
   * go on (0 -> 1 -> 2), 45 and 46 also off again (2 -> 3 -> 0).
   */
  public final void handleEvent(Event e) {
    Unit u = ActorRegistry.find(e.source);
    if (u == null)
      return;
    switch (u.unitType) {
      case 9:
      case 10:
        // An off barrier lets units through; its own blocking bits are kept in armor.
        if (u.animation == 0) {
          u.armor = map.blockBits[u.id];
          map.blockBits[u.id] = 0;
          show(u, 2);
          sound(11);
        } else if (u.animation == 1) {
          // While the barrier is off, armor is the only copy of its blocking bits. The byte cast
          // undoes the widening done when they were saved.
          map.blockBits[u.id] = (byte) u.armor;
          show(u, 3);
          sound(12);
        }
        break;
      case 14:
      case 45:
      case 46:
        // Events only act on a switch at rest (0 or 2). One that arrives during animation 1 or 3
        // is dropped, and the same holds for barriers 9 and 10.
        if (u.animation == 0)
          show(u, 1);
        else if (u.animation == 2 && u.unitType != 14)
          show(u, 3);
        break;
    }
  }

  /** Type 6: StageScreen's door groups start its animation 1, which ends in 2; 3 ends in 0. */
  public final void updateGroupDoor(Unit u) {
    advance(u, 1, 2);
    advance(u, 3, 0);
  }

  /**
   * Doors 7 and 8. A script (EventRouter) starts animation 1; it ends in 2, open (TileMap.flagsAt
   * lets units through while it is 1 or 2). Type 7 closes again (3, then 0) once its doorway
   * has stayed empty for DOOR_TIME ticks; type 8 stays open.
   */
  public final void updateDoor(Unit u) {
    // pose remembers the last animation seen, so sound 23 plays once, on the tick opening starts.
    if (u.animation != u.pose) {
      if (u.animation == 1)
        sound(23);
      u.pose = u.animation;
    }
    // Opening is finished first, so a door that opened this tick starts its empty-doorway count at
    // once.
    advance(u, 1, 2);
    if (u.unitType == 7 && u.animation == 2) {
      if ((map.flagsAt(u.col, u.row) & TileMap.OCCUPIED) != 0)
        u.counter = 0;
      else if (++u.counter > DOOR_TIME) {
        u.counter = 0;
        show(u, 3);
      }
    }
    advance(u, 3, 0);
  }

  /** Barriers 9 and 10: finish the animation that handleEvent started. */
  public final void updateBarrier(Unit u) {
    advance(u, 2, 1);
    advance(u, 3, 0);
  }

  /** Switches 14 and 46. */
  public final void updateSwitch(Unit u) {
    turnSwitch(u);
  }

  /** Switch 45. */
  public final void updateSwitch45(Unit u) {
    turnSwitch(u);
  }

  /** Every non-hero unit each tick, before GameWorld runs its state: gadgets and guards. */
  public final void updateNonHero(Unit u) {
    switch (u.unitType) {
      case 19:
      case 24:
        // release only clears the hero's link if it still points here, so repeating it every tick
        // in state 2 changes nothing more.
        if (u.state == 2) {
          release(u);
        } else if (u.unitType == 24 && --u.phase <= 0) {
          // the plane lands when its flight time is over; GameWorld gives the focus back
          sound(28);
          u.setState(2);
          release(u);
        }
        break;
      case 22:
        updateLasso(u);
        break;
      default:
        if (isGuard(u))
          updateGuardAi(u);
    }
  }

  // A lever turns (1, sound 6) and ends on (2); 45 and 46 turn back (3, sound 7) and end off (0).
  private void turnSwitch(Unit u) {
    if (u.animation != u.pose) {
      if (u.animation == 1)
        sound(6);
      else if (u.animation == 3)
        sound(7);
      u.pose = u.animation;
    }
    advance(u, 1, 2);
    advance(u, 3, 0);
  }

  /**
   * The lasso flies straight out (power 0) up to phase tiles, until a wall or a guard. It catches
   * the guard through the pair link (range), which UnitController drags along, and flies back
   * through anything (power 2). Beside its hero it ends: the guard is let go and takes the
   * lasso's damage, and GameWorld hands the hero back its control (state 10 -> 0).
   */
  private void updateLasso(Unit u) {
    Unit owner = u.follower;
    if (u.state == 2 || owner == null) {
      release(u);
      return;
    }
    // Still on its way (a lasso with a catch stays in state 1 when it stops, UnitController.updateActor).
    if (u.col != u.destCol || u.row != u.destRow || u.subCol != 8 || u.subRow != 8)
      return;
    if (u.power == 0) {
      Unit o;
      // This takes the first guard on the lasso's tile that is still in play and not already
      // caught (range 0).
      for (o = ActorRegistry.find(map.firstAt(u.col, u.row)); o != null; o = ActorRegistry.find(map.nextAt(o.id)))
        if (isGuard(o) && o.state != 2 && o.range == 0)
          break;
      int x = u.col + DX[u.facingCode & 3];
      int y = u.row + DY[u.facingCode & 3];
      if (o != null) {
        u.range = o.id;
        o.range = u.id;
        u.power = 2;
      } else if (--u.phase < 0 || (map.flagsAt(x, y) & 8) != 0) {
        u.power = 2;
      } else {
        move(u, x, y);
        return;
      }
    }
    if (Math.abs(owner.col - u.col) + Math.abs(owner.row - u.row) <= 1) {
      // The caught guard is read before the pair is released, so it can still be hit after.
      Unit o = ActorRegistry.find(u.range);
      UnitController.releasePair(u, 2);
      u.setState(2);
      release(u);
      if (o != null)
        skills().hit(owner, o, u.damage);
      return;
    }
    byte f = u.directionTo(owner.col, owner.row);
    move(u, u.col + DX[f], u.row + DY[f]);
  }

  /**
   * A guard looks SIGHT (or u.radius) tiles ahead. A hero or a puppet seen raises the alarm and is
   * chased (A* over the map, one step at a time) until CHASE ticks after the last sighting or the
   * place it was last seen. Beside it the guard catches it: a hit for all its health. In line
   * and in weapon range (slotPieces[0]) the guard shoots. Otherwise it walks its waypoints
   * (moveTable) in a loop, or goes back to its post (home tile and first facing).
   */
  private void updateGuardAi(Unit u) {
    // idleCode keeps the facing the guard started with, + 1
    if (u.idleCode == 0)
      u.idleCode = (byte) (u.facingCode + 1);
    // The cooldown runs down every tick, chasing or not. A failed path search sets it to 10.
    if (u.cooldown > 0)
      u.cooldown--;
    if (u.state == 2) {
      endChase(u);
      return;
    }
    // caught by the lasso
    if (u.range != 0)
      return;
    Unit t = sight(u);
    if (t != null) {
      // The alarm is raised only when a chase begins, not on every later sighting.
      if (u.chaseTargetId == 0) {
        // the alarm, raised as UnitController.onArrive raises it
        UnitController.alertActive = true;
        StageScreen.blinkTicks = 0;
      }
      u.chaseTargetId = t.id;
      u.counter = CHASE;
    }
    t = ActorRegistry.find(u.chaseTargetId);
    // A sighting sets counter to 60 and this decrement cuts it to 59 the same tick. So the chase
    // ends on the 59th tick without one, or at once when the target's slot is freed.
    if (u.chaseTargetId != 0 && (t == null || --u.counter <= 0)) {
      endChase(u);
      t = null;
    }
    // A target that hides or goes out of play is not attacked, but it is still chased to where it
    // was last seen.
    if (t != null && visible(t)) {
      u.lastSeenCol = t.col;
      u.lastSeenRow = t.row;
      int d = Math.abs(t.col - u.col) + Math.abs(t.row - u.row);
      if (d == 1) {
        u.facingCode = u.directionTo(t.col, t.row);
        skills().hit(u, t, t.health);
        return;
      }
      // A shot needs a straight line, a loaded weapon (delays[0] at most 0) and a distance within
      // the weapon's range.
      if (u.slotPieces != null && u.slotPieces[0] != null && u.delays[0] <= 0 && d <= u.slotPieces[0].range && (t.col == u.col || t.row == u.row)) {
        u.facingCode = u.directionTo(t.col, t.row);
        skills().useSkill(u, u.slotPieces[0], t.col, t.row);
        u.delays[0] = u.slotPieces[0].reloadTime;
        sound(8);
        return;
      }
    }
    // New steps are chosen only when the guard stands idle and no cooldown is pending.
    if (u.state != 0 || u.cooldown > 0)
      return;
    // Stopped off its tile centre (let go by the lasso): walk on to the tile first.
    if (u.subCol != 8 || u.subRow != 8 || u.col != u.destCol || u.row != u.destRow) {
      u.setState(1);
      return;
    }
    int gx, gy;
    if (u.chaseTargetId != 0) {
      gx = u.lastSeenCol;
      gy = u.lastSeenRow;
      if (gx == u.col && gy == u.row) {
        endChase(u);
        return;
      }
    } else if (u.moveTable != null) {
      // For guards, pose is the waypoint index. It is wrapped here in case the table is shorter
      // than the stored index.
      if (u.pose >= u.moveTable.length)
        u.pose = 0;
      if (u.col == u.moveTable[u.pose][0] && u.row == u.moveTable[u.pose][1])
        u.pose = (u.pose + 1) % u.moveTable.length;
      gx = u.moveTable[u.pose][0];
      gy = u.moveTable[u.pose][1];
      // With a single waypoint the guard is already on, it just stays.
      if (gx == u.col && gy == u.row)
        return;
    } else {
      gx = u.homeCol;
      gy = u.homeRow;
      if (gx == u.col && gy == u.row) {
        u.facingCode = (byte) (u.idleCode - 1);
        return;
      }
    }
    // The result is null when no route exists, and empty when the guard is already on the goal.
    int[][] path = finder.findPath(u.col, u.row, gx, gy, u.blockMask());
    if (path == null) {
      // no way there now: think again a little later
      u.cooldown = 10;
      return;
    }
    if (path.length == 0)
      return;
    // The goal itself is taken (the hero, or someone on the waypoint): wait, or take the next
    // waypoint.
    if (path.length == 1 && (map.flagsAt(gx, gy) & u.blockMask()) != 0) {
      if (u.chaseTargetId == 0 && u.moveTable != null)
        u.pose = (u.pose + 1) % u.moveTable.length;
      return;
    }
    // Only the first step is ordered. The path is searched again on the next decision.
    move(u, path[0][0], path[0][1]);
  }

  private static void endChase(Unit u) {
    if (u.chaseTargetId != 0) {
      u.chaseTargetId = 0;
      u.counter = 0;
      // The alarm is one flag shared by every guard, and any guard ending its chase clears it.
      UnitController.alertActive = false;
    }
  }

  // The first hero or puppet in line ahead of u, up to its sight; walls (terrain bits 1 or 8),
  // the map edge and closed doors hide what is behind them.
  private Unit sight(Unit u) {
    int n = u.radius > 0 ? u.radius : SIGHT;
    int f = u.facingCode & 3;
    for (int i = 1; i <= n; i++) {
      int x = u.col + DX[f] * i;
      int y = u.row + DY[f] * i;
      if ((map.blockedAt(x, y) & 9) != 0)
        return null;
      for (Unit o = ActorRegistry.find(map.firstAt(x, y)); o != null; o = ActorRegistry.find(map.nextAt(o.id))) {
        // Units are checked in the tile's list order, so a visible unit listed before a closed
        // door on the same tile is still seen.
        if (visible(o))
          return o;
        if (closedDoor(o))
          return null;
      }
    }
    return null;
  }

  // a hero or a puppet in play, and not hidden (hero 0's hide item, pose 6)
  private static boolean visible(Unit o) {
    return (o.isHero() || o.unitType == 19) && o.state != 2 && !(o.unitType == 0 && o.animation == 6);
  }

  private static boolean isGuard(Unit o) {
    switch (o.unitType) {
      case 21:
      case 29:
      case 36:
      case 37:
      case 38:
      case 40:
        return true;
    }
    return false;
  }

  static boolean closedDoor(Unit o) {
    // A closing door (animation 3) already counts as closed.
    return (o.unitType == 7 || o.unitType == 8) && o.animation != 1 && o.animation != 2;
  }

  // a gadget going out of play no longer belongs to its hero
  private static void release(Unit u) {
    // The link is only cleared while the hero still points at this gadget, so a newer gadget keeps
    // its own link.
    if (u.follower != null && u.follower.follower == u)
      u.follower.follower = null;
  }

  // the order the player's keys give (GameWorld.moveActor), facing the step
  private static void move(Unit u, int x, int y) {
    u.facingCode = u.directionTo(x, y);
    Messages.send(0x80000001, u.id, x, y);
  }

  // moves u from animation `from` to `to` once the one-shot of `from` has run out
  private static boolean advance(Unit u, int from, int to) {
    if (u.animation != from)
      return false;
    Sprite s = u.currentSprite();
    // A unit with no sprite counts as finished and moves to `to` at once.
    if (s != null && !s.finished)
      return false;
    show(u, to);
    return true;
  }

  // Switches u to animation a from its first frame. Row 3 of types 6, 9 and 10 is row 2 (or 1)
  // played backwards.
  private static void show(Unit u, int a) {
    u.animation = a;
    Sprite s = u.currentSprite();
    if (s == null)
      return;
    // Played backwards, the sprite starts from its last frame.
    if (a == 3 && (u.unitType == 6 || u.unitType == 9 || u.unitType == 10)) {
      s.playBackward();
      s.setFrame(s.getFrameCount() - 1);
    } else {
      s.setFrame(0);
    }
  }

  private static SkillHandler skills() {
    return StageScreen.world.scene.skills;
  }

  private static void sound(int n) {
    StageScreen.queueSound((byte) n, (byte) 1);
  }
}
