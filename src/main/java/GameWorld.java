/**
 * Runs the per-frame simulation on one shared tile map. update ticks each actor listed in the
 * map's locked buckets, then clears their ticked marks and calls ActorRegistry.sweep. Door, switch
 * and movement work is handed to the UnitController, SkillHandler and ActorUpdater built over that
 * same map. Player input arrives through moveActor, which turns a direction into a message aimed
 * at a target cell, and through handleTurn, which fires the action that fits the unit's state. The
 * static idleCounter counts updates since it was last reset, and the hero's idle animation waits
 * until it passes 100.
 */
public final class GameWorld
{
  public TileMap map;
  public UnitController mover;
  public SkillHandler skills;
  public ActorUpdater updater;
  public static int idleCounter;

  public GameWorld()
  {
    // The helpers are all given this one map, and loadMap reloads it in place rather than
    // replacing it.
    this.map = new TileMap(192, 256);
    this.mover = new UnitController(this.map);
    this.skills = new SkillHandler(this.map);
    this.updater = new ActorUpdater(this.map);
    
    idleCounter = 0;
  }

  public final void loadMap(int mapId)
  {
    EventRouter.init(this.map);

    ActorRegistry.reset();

    // For mapId 3 this reads the resource "/3_0.map".
    this.map.load("/" + mapId + "_0.map");
    // Restarting the counter holds off the hero's idle animation for another 100 updates.
    idleCounter = 0;

    System.gc();
  }
  
  public final void update()
  {
    idleCounter += 1;
    // Buckets are visited from the last row and column back to 0, and only those whose lock count
    // is above 0 are walked.
    int bucketRow = this.map.bucketLocks.length - 1;
    int bucketCol;
    while (bucketRow >= 0)
    {
      bucketCol = this.map.bucketLocks[bucketRow].length - 1;
      while (bucketCol >= 0)
      {
        if (this.map.bucketLocks[bucketRow][bucketCol] > 0)
        {
          // Step to the next id before ticking, as ticking may unlink the actor.
          int id = this.map.firstInBucket(bucketCol, bucketRow);
          while (id != 0)
          {
            Unit unit = ActorRegistry.find(id);
            id = this.map.nextInBucket(id);
            tickActor(unit);
          }
        }
        bucketCol--;
      }
      bucketRow--;
    }
    // The second pass clears flag 0x80 (the -129 mask is ~0x80) on actors in the same locked
    // buckets, so they can be ticked on the next update.
    bucketRow = this.map.bucketLocks.length - 1;
    while (bucketRow >= 0)
    {
      bucketCol = this.map.bucketLocks[bucketRow].length - 1;
      while (bucketCol >= 0)
      {
        if (this.map.bucketLocks[bucketRow][bucketCol] > 0)
        {
          int id;
          for (id = this.map.firstInBucket(bucketCol, bucketRow); id != 0; id = this.map.nextInBucket(id))
          {
            Unit unit;
            if ((unit = ActorRegistry.find(id)) != null)
              unit.flags &= -129;
          }
        }
        bucketCol--;
      }
      bucketRow--;
    }
    // The sweep runs only after both passes have finished walking the bucket lists.
    ActorRegistry.sweep();
  }

  /**
   * Sends a move message carrying an actor id and the computed target col and row, or only turns
   * the unit. Null units and units in state 2 are ignored.
   */
  public static final void moveActor(Unit unit, byte dir)
  {
    if ((unit == null) || (unit.state == 2))
      return;
    // Input that does not reverse the facing resets the idle counter, and it is refused while the
    // sub-cell offset from centre 8 exceeds moveStep on either axis.
    if ((unit.isHero()) && (dir != Direction.opposite(unit.facingCode)))
    {
      idleCounter = 0;
      if ((Math.abs(unit.subRow - 8) > unit.moveStep) || (Math.abs(unit.subCol - 8) > unit.moveStep))
        return;
    }
    // Type 24 turns to dir first, so every later facing comparison treats the move as forward, and
    // in states 5 to 7 it always goes two cells.
    if (unit.unitType == 24)
      unit.facingCode = dir;
    
    int col = unit.col;
    int row = unit.row;
    // Directions are 0 up, 1 right, 2 down, 3 left, measured on row and column; in states 5, 6
    // and 7, moving the way the unit faces takes it two cells.
    switch (dir)
    {
      // Example: a unit at row 10 in state 5 facing 0, given dir 0, targets row 8. If it faces 1
      // instead, it targets row 9.
      case 0:
        row--;
        if (((unit.state == 5) || (unit.state == 7) || (unit.state == 6)) && (dir == unit.facingCode))
          row--;
        break;
      case 1:
        col++;
        if (((unit.state == 5) || (unit.state == 7) || (unit.state == 6)) && (dir == unit.facingCode))
          col++;
        break;
      case 2:
        row++;
        if (((unit.state == 5) || (unit.state == 7) || (unit.state == 6)) && (dir == unit.facingCode))
          row++;
        break;
      case 3:
        col--;
        if (((unit.state == 5) || (unit.state == 7) || (unit.state == 6)) && (dir == unit.facingCode))
          col--;
        break;
    }
    // States not listed here, such as 3, 4, 10 or 11, send nothing.
    switch (unit.state)
    {
      case 0:
        unit.facingCode = dir;
        Messages.send(-2147483647, unit.id, col, row);
        break;
      // State 1 accepts moves only along its current axis and ignores a sideways dir.
      case 1:
        if ((dir == unit.facingCode) || (dir == Direction.opposite(unit.facingCode)))
        {
          unit.facingCode = dir;
          Messages.send(-2147483647, unit.id, col, row);
        }
        break;
      // Moving forward in state 5 sends the message under unit.range rather than the unit's own
      // id. Backing off sends it under the unit's id. Both play a sound. A sideways turn first
      // releases the pair through releasePair(unit, 0).
      case 5:
        if (dir == unit.facingCode)
        {
          Messages.send(-2147483647, unit.range, col, row);
          StageScreen.queueSound((byte)5, (byte)1);
        }
        else 
        {
          if (dir == Direction.opposite(unit.facingCode))
          {
            Messages.send(-2147483647, unit.id, col, row);
            StageScreen.queueSound((byte)5, (byte)1);
            break;
          }
          UnitController.releasePair(unit, 0);
          unit.facingCode = dir;
          Messages.send(-2147483647, unit.id, col, row);
        }
        break;
      // States 8 and 9 drop to state 0 on any change of direction and send a second message.
      // Repeating the current facing does nothing.
      case 8:
      case 9:
        if (dir != unit.facingCode)
        {
          unit.setState(0);
          unit.facingCode = dir;
          Messages.send(-2147483647, unit.id, col, row);
          Messages.send(16777248, 0, 1, 0);
        }
        break;
      // States 6 and 7 handle forward and backward like state 5, but they play no sound and ignore
      // sideways input.
      case 6:
        if (dir == unit.facingCode)
        {
          Messages.send(-2147483647, unit.range, col, row);
        }
        else if (dir == Direction.opposite(unit.facingCode))
        {
          Messages.send(-2147483647, unit.id, col, row);
        }
        break;
      case 7:
        if (dir == unit.facingCode)
        {
          Messages.send(-2147483647, unit.range, col, row);
        }
        else if (dir == Direction.opposite(unit.facingCode))
        {
          Messages.send(-2147483647, unit.id, col, row);
        }
        break;
    }
  }

  /**
   * The follower's counts[2] rises by one and is capped at 3, so 2 becomes 3 and 3 stays 3. The
   * unit is then unreserved and retired, and focus moves to the follower. Nothing happens if there
   * is no follower or the follower is in state 2.
   */
  public final void bumpTarget(Unit unit)
  {
    if ((unit.follower == null) || (unit.follower.state == 2))
      return;
    unit.follower.counts[2] += 1;
    
    if (3 < unit.follower.counts[2])
      unit.follower.counts[2] = 3;
    
    this.map.unreserve(unit);
    this.map.retire(unit);
    unit.follower.follower = null;
    ActorRegistry.focus = unit.follower;
  }

  /**
   * Performs the action for the unit's state. Type 19 is handled before anything else: it switches
   * to state 3 and focus moves to its follower.
   */
  public final void handleTurn(Unit unit)
  {
    if (unit.unitType == 19)
    {
      this.map.unreserve(unit);
      unit.setState(3);
      StageScreen.queueSound((byte)10, (byte)1);
      ActorRegistry.focus = unit.follower;
      return;
    }
    if (unit.isHero())
    {
      idleCounter = 0;
      if (unit.animation == 3)
        unit.animation = 0;
    }
    switch (unit.state)
    {
      case 5:
        UnitController.releasePair(unit, 0);
        break;
      case 0:
        // Only types 0, 1 and 2 act in state 0, using item bits 2, 4 and 8. Any other type returns
        // here.
        int itemBit = 0;
        switch (unit.unitType)
        {
          case 0:
            itemBit = 2;
            break;
          case 1:
            itemBit = 4;
            break;
          case 2:
            itemBit = 8;
            break;
          default:
            return;
        }
        
        // region is read as x, y, width, height, and each cell's actor chain is walked through
        // firstAt and nextAt.
        int[] region = ActorRegistry.regionFor(unit, 3, 1);
        int j;
        for (int x = region[0]; x < region[0] + region[2]; x++)
          for (int y = region[1]; y < region[1] + region[3]; y++)
          {
            for (Unit other = ActorRegistry.find(this.map.firstAt(x, y)); other != null; other = ActorRegistry.find(this.map.nextAt(other.id)))
            {
              // Actors with flag 0x20 are skipped. The first item whose mask holds both 0x4000000
              // and this unit's bit triggers one message and ends the call. For example, type 1
              // needs 0x4000004.
              if (((other.flags & 0x20) == 0) && (other.items != null))
                for (j = 0; j < other.items.length; j++)
                  if (((other.items[j].mask & 0x4000000) != 0) && ((other.items[j].mask & itemBit) != 0))
                  {
                    // Animation 6 steps on to 7 with step cleared, and setState with the same
                    // state re-applies it.
                    if (unit.animation == 6)
                    {
                      unit.step = 0;
                      unit.animation += 1;
                      unit.setState(unit.state);
                    }
                    Messages.send(0x4000000 | itemBit, other.id, unit.id, 0);
                    return;
                  }
            }
          }
        // With nothing in reach, the selected slot is used instead. Slot 0 or no pieces means no
        // action.
        if (unit.slotPieces == null)
          return;
        if (unit.slot == 0)
          return;
        // Kind 5 targets the follower whatever its count or delay. Other kinds need a nonzero
        // count and an expired delay.
        if ((unit.slotPieces[unit.slot].kind == 5) && (unit.follower != null))
          Messages.send(1073741824, unit.follower.id, unit.slot, 0);
        else if ((unit.counts[unit.slot] != 0) && (unit.delays[unit.slot] <= 0))
          Messages.send(1073741824, unit.id, unit.slot, 0);
        break;
      // Each call adds 100 health. For example, 950 becomes 1050, which is clamped to 1000. The
      // unit then enters state 10 by direct assignment rather than setState, while its leader goes
      // to state 2.
      case 11:
        unit.health += 100;
        if (unit.health >= 1000)
        {
          unit.state = 10;
          unit.health = 1000;
          unit.leader.setState(2);
        }
        break;
    }
  }
  
  /**
   * Ticks one actor at most once per update. Order: per-type timers, then door and switch types
   * handled by ActorUpdater and returned early, then shared countdowns, hero regeneration and idle
   * animation, and finally state-specific work.
   */
  private void tickActor(Unit unit)
  {
    // Flag 0x80 marks an actor that was already ticked in this pass.
    if ((unit.flags & 0x80) != 0)
      return;
    unit.flags |= 128;
    switch (unit.unitType)
    {
      // Type 44 is only marked as ticked. Type 6 runs its group-door update and then falls into
      // the shared processing below, unlike types 7 to 10, 14, 45 and 46, which return.
      case 44:
        return;
      case 6:
        this.updater.updateGroupDoor(unit);
        break;
      case 0:
        // For type 0, phase counts down and restores moveStep to baseMoveStep when it reaches 0.
        // step counts down the same way and advances the animation index by one.
        if (0 < unit.phase)
        {
          unit.phase -= 1;
          if (unit.phase <= 0)
          {
            unit.moveStep = unit.baseMoveStep;
            StageScreen.queueSound((byte)16, (byte)1);
          }
        }
        if (0 < unit.step)
        {
          unit.step -= 1;
          if (unit.step <= 0)
          {
            unit.animation += 1;
            unit.setState(unit.state);
            StageScreen.queueSound((byte)24, (byte)1);
          }
        }
        break;
      case 7:
      case 8:
        this.updater.updateDoor(unit);
        return;
      case 9:
      case 10:
        this.updater.updateBarrier(unit);
        return;
      case 14:
      case 46:
        this.updater.updateSwitch(unit);
        return;
      case 45:
        this.updater.updateSwitch45(unit);
        return;
    }
    // These countdowns stop at 0 and never go negative.
    if (unit.delays != null)
      for (int i = 0; i < unit.delays.length; i++)
        if (unit.delays[i] > 0)
          unit.delays[i] -= 1;
    if (unit.attackTimer > 0)
      unit.attackTimer -= 1;
    if (unit.isHero())
    {
      // Heroes regain 1 health per tick up to 1000, so from 995 they refill in 5 ticks.
      if (unit.health < 1000)
        unit.health += 1;
      // The idle animation starts only in state 0, with Cursor.mode not 1 and idleCounter above
      // 100, and then only when randomRange(1, 1000) returns below 10.
      if (unit.state == 0)
        if ((Cursor.mode != 1) && (idleCounter > 100))
          switch (unit.animation)
          {
            case 0:
              if (StageScreen.randomRange(1, 1000) < 10)
              {
                unit.animation = 3;
                unit.currentSprite().play(0);
              }
              break;
            case 3:
              if (unit.currentSprite().finished)
                unit.animation = 0;
              break;
          }
    }
    else
    {
      this.updater.updateNonHero(unit);
    }
    switch (unit.state)
    {
      case 1:
        // Type 19 is unreserved and stops once its destination lies 15 or more cells from its
        // follower on either axis. For example, destCol 20 with the follower at col 5 is enough.
        if ((unit.unitType == 19) && ((Math.abs(unit.destCol - unit.follower.col) >= 15) || (Math.abs(unit.destRow - unit.follower.row) >= 15)))
        {
          this.map.unreserve(unit);
          return;
        }
        this.mover.updateActor(unit);
        break;
      case 2:
        // releasePair runs on every tick in state 2. Retiring waits until the sprite is missing or
        // finished, and never happens to heroes here.
        UnitController.releasePair(unit, 2);
        Sprite sprite;
        if ((((sprite = unit.currentSprite()) == null) || (sprite.finished)) && (!unit.isHero()))
        {
          // Type 24 hands focus to a follower in state 10 or 2, and revives it to state 0 only
          // from state 10. Type 22 revives its follower without moving focus. Other types move
          // focus off themselves and send two messages before being retired.
          if (unit.unitType == 24)
          {
            if (unit.follower.state == 10)
            {
              ActorRegistry.focus = unit.follower;
              ActorRegistry.focus.setState(0);
            }
            else if (unit.follower.state == 2)
            {
              ActorRegistry.focus = unit.follower;
            }
          }
          else if (unit.unitType == 22)
          {
            if (unit.follower.state == 10)
              unit.follower.setState(0);
          } else {
            if (ActorRegistry.focus == unit)
              ActorRegistry.focus = unit.follower;
            Messages.send(67108928, unit.id, 0, 0);
            Messages.send(536870928, unit.id, 0, 0);
          }
          this.map.retire(unit);
        }
        break;
      case 3:
        // Type 19 plays animation 3 to its end, then counts phase down and moves to state 2.
        if (unit.unitType == 19)
        {
          if (unit.animation == 3)
          {
            if (unit.currentSprite().finished)
              unit.animation = 4;
          }
          else if (--unit.phase <= 0)
            unit.setState(2);
        }
        else if (unit.currentSprite().finished)
        {
          // Type 39 stays in state 3 and only switches to animation 1.
          if (unit.unitType == 39)
          {
            unit.animation = 1;
          }
          else
          {
            switch (unit.slotPieces[unit.slot].kind)
            {
              // Kind 4 plays a sound only for type 1, then falls through to kinds 5 and 6, which
              // set state 0 before calling useSkill. Kind 8 likewise falls through to kind 9 after
              // its sound. Kinds 8 and 9 choose state 10 or 0 from useSkill's result.
              case 4:
                if (unit.unitType == 1)
                  StageScreen.queueSound((byte)17, (byte)1);
              case 5:
              case 6:
                unit.setState(0);
                this.skills.useSkill(unit, unit.slotPieces[unit.slot], 0, 0);
                break;
              case 8:
                StageScreen.queueSound((byte)20, (byte)1);
              case 9:
                if (this.skills.useSkill(unit, unit.slotPieces[unit.slot], 0, 0))
                  unit.setState(10);
                else
                  unit.setState(0);
                break;
              case 10:
                StageScreen.launchEffect(unit);
                unit.setState(0);
                StageScreen.queueSound((byte)19, (byte)1);
                break;
              default:
                unit.setState(0);
                break;
            }
            // Once the slot's count reaches 0, the selection is cycled. The slot cache and cursor
            // flash reset only if cycling succeeds.
            if ((unit.counts[unit.slot] == 0) && (StageScreen.cycleSelection(true)))
            {
              StageScreen.resetSlotCache();
              StageScreen.cursorFlash = StageScreen.margin;
            }
          }
        }
        break;
      // UnitController moves states 4, 6 and 7 on every tick. Other states get no movement step
      // here.
      case 4:
      case 6:
      case 7:
        this.mover.updateActor(unit);
    }
  }
}
