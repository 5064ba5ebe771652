/*
 * Checks world rules on the shipped levels, rebuilt for each test because JUnit makes a new
 * instance per test method. Tests set units' animation, state and facing directly to create each
 * case, then call TileMap, ActorRegistry, PathFinder, GameWorld.moveActor with Messages.process,
 * or MapView, and read flags, destinations and view offsets. Moves go through the message queue,
 * so every moveActor is followed by process.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Map, registry, path and move rules on the shipped level 1 (hero 1 at (2,2), guard 6 at (1,10)). */
public class WorldRulesTest {

  private final TileMap map;
  private final Unit hero;

  /**
   * The world is loaded fresh here and not shared, so changes to doors, the hero and the registry
   * in one test don't reach another.
   */
  public WorldRulesTest() {
    LevelData.load();
    StageScreen.world = new Cursor();
    StageScreen.world.load(1);
    map = StageScreen.world.scene.map;
    hero = ActorRegistry.find(1);
  }

  @Test
  public void flagsJoinTerrainUnitsAndReservations() {
    // Any tile outside the 15 x 20 map reads as 0xFF.
    int[][] off = {{-1, 0}, {0, -1}, {15, 0}, {0, 20}};
    for (int[] p : off)
      assertEquals((byte) 0xFF, map.flagsAt(p[0], p[1]));
    assertEquals(0x0B, map.flagsAt(0, 0));
    assertEquals(0, map.flagsAt(3, 3));
    // 0x20 marks a unit or reservation, set even on the hero's own tile, while blockedAt for that
    // tile is 0.
    assertEquals(0x20, map.flagsAt(2, 2));
    assertEquals(0, map.blockedAt(2, 2));
    // The closed door reads 0x29 and drops to 0 once its animation is non-zero.
    assertEquals(0x29, map.flagsAt(6, 7));
    ActorRegistry.find(2).animation = 1;
    assertEquals("an opening door lets units through", 0, map.flagsAt(6, 7));
    map.reserve(3, 3, hero);
    assertEquals(0x20, map.flagsAt(3, 3));
    // A unit holds one reservation at a time: reserving (4,3) clears (3,3).
    map.reserve(4, 3, hero);
    assertEquals("a new reservation drops the old", 0, map.flagsAt(3, 3));
    assertEquals(0x20, map.flagsAt(4, 3));
    map.unreserve(hero);
    assertEquals(0, map.flagsAt(4, 3));
  }

  @Test
  public void registryFindsLiveUnitsAndFreesRetiredOnSecondSweep() {
    // Ids 0, 7 and 256 find nothing, although ids 1 to 6 exist on this level.
    assertNull(ActorRegistry.find(0));
    assertNull(ActorRegistry.find(7));
    assertNull(ActorRegistry.find(256));
    Unit guard = ActorRegistry.find(6);
    map.reserve(2, 10, guard);
    // Retiring takes two sweeps: the first clears the map flags and the reservation, and the
    // second frees the slot, which spawn then reuses as id 6.
    map.retire(guard);
    ActorRegistry.sweep();
    assertSame("still found for events sent this frame", guard, ActorRegistry.find(6));
    assertEquals("but off the map", 0, map.flagsAt(1, 10));
    assertEquals("its reservation too", 0, map.flagsAt(2, 10));
    ActorRegistry.sweep();
    assertNull(ActorRegistry.find(6));
    assertEquals(6, ActorRegistry.spawn(21).id);
  }

  @Test
  public void regionIsTheThreeTilesInFront() {
    // Each row is x, y, width, height for facings 0 to 3. From (2,2), facing 0 gives x 1 to 3 on
    // row 1 (up), facing 1 gives column 3 over rows 1 to 3 (right), then down, then left.
    int[][] want = {{1, 1, 3, 1}, {3, 1, 1, 3}, {1, 3, 3, 1}, {1, 1, 1, 3}};
    for (byte f = 0; f < 4; f++) {
      hero.facingCode = f;
      assertArrayEquals(want[f], ActorRegistry.regionFor(hero, 3, 1));
    }
  }

  @Test
  public void pathGoesAroundWallsOrIsNull() {
    PathFinder pf = new PathFinder(map);
    // into the guard room through its doorway (1,7): 11 steps at best
    int[][] path = pf.findPath(2, 2, 3, 10, 0x21);
    assertEquals(11, path.length);
    int x = 2, y = 2;
    for (int[] s : path) {
      assertEquals(1, Math.abs(s[0] - x) + Math.abs(s[1] - y));
      assertEquals(0, map.flagsAt(x = s[0], y = s[1]) & 0x21);
    }
    assertArrayEquals(new int[] {3, 10}, path[10]);
    // the goal may be blocked itself (a unit to reach), not the way there
    assertArrayEquals(new int[] {1, 10}, pf.findPath(2, 2, 1, 10, 0x21)[8]);
    assertNull("behind closed door 1", pf.findPath(2, 2, 6, 10, 0x21));
    assertNull("walled-in corner", pf.findPath(2, 2, 0, 0, 0x21));
    // Start equal to goal gives an empty array, not null.
    assertEquals(0, pf.findPath(2, 2, 2, 2, 0x21).length);
  }

  /**
   * cancelMove clears any pending reservation before place, so each case starts from a still hero
   * in state 0.
   */
  private void step(int x, int y, int dir) {
    map.cancelMove(hero);
    map.place(hero, x, y);
    hero.setState(0);
    GameWorld.moveActor(hero, (byte) dir);
    Messages.process();
  }

  @Test
  public void moveReservesFreeTilesOnly() {
    step(2, 2, 1);
    assertEquals(3, hero.destCol);
    assertEquals(1, hero.state);
    assertEquals(0x20, map.flagsAt(3, 2));
    // While walking right, down is ignored and left reverses, setting destCol back to 1.
    GameWorld.moveActor(hero, (byte) 2);
    Messages.process();
    assertEquals("no turn sideways while walking", 2, hero.destRow);
    GameWorld.moveActor(hero, (byte) 3);
    Messages.process();
    assertEquals("but back", 1, hero.destCol);
    // Each triple is x, y and direction, with 0 to 3 as up, right, down, left. Blocked moves leave
    // destRow as it was and state at 0.
    int[][] blocked = {{1, 1, 0}, {1, 9, 2}, {6, 6, 2}};
    for (int[] b : blocked) {
      step(b[0], b[1], b[2]);
      assertEquals("wall, guard, closed door", b[1], hero.destRow);
      assertEquals(0, hero.state);
    }
    // Animation 2 counts as open, so the hero may enter (6,7).
    ActorRegistry.find(2).animation = 2;
    step(6, 6, 2);
    assertEquals("open door", 7, hero.destRow);
    map.place(hero, 2, 2);
    hero.state = 2;
    GameWorld.moveActor(hero, (byte) 1);
    Messages.process();
    assertEquals("a disabled hero takes no input", 2, hero.destCol);
    hero.state = 0;
    step(1, 2, 1);
    // After the step from (1,2) right, turning left toward the wall at (0,2) keeps destCol at 2
    // and the reservation on (2,2).
    GameWorld.moveActor(hero, (byte) 3);
    Messages.process();
    assertEquals("turning back into the wall", 2, hero.destCol);
    assertEquals("keeps the way on reserved", 0x20, map.flagsAt(2, 2));
  }

  @Test
  public void shakeToTheLeftMovesTheViewLeft() {
    // a phone narrower than the 240 px map scrolls it sideways
    StageScreen.playWidth = StageScreen.playHeight = 160;
    StageScreen.spriteLoader = new SpriteLoader("a");
    StageScreen.spriteLoader.open();
    MapView view = StageScreen.world.level;
    view.loadMap();
    // 32 is 8 px left of where centring 120 in a 160 px view would put it (120 − 80 = 40), and a
    // second update leaves it there.
    view.centerOn(120, 80, 40, 40);
    view.update();
    view.shake(1, 8, 0);
    // the shake scrolls by the amount drawn, at that amount as speed
    view.scrollX(-8, -8);
    view.update();
    assertEquals(32, view.viewX);
    view.update();
    assertEquals(32, view.viewX);
  }

  @Test
  public void heroLinksToTheBoxThenPushesItAndFollows() {
    // Level 2 is loaded over level 1 within this test.
    StageScreen.world.load(2); // hero type 1, box 6 at (11,3)
    Unit box = ActorRegistry.find(6);
    step(11, 2, 2);
    assertEquals("walking into the box links instead", 2, hero.destRow);
    // Linking sets state 5 and stores each partner's id in range: 6 for the hero, 1 for the box.
    assertEquals(5, hero.state);
    assertEquals(6, hero.range);
    assertEquals(1, box.range);
    GameWorld.moveActor(hero, (byte) 2);
    Messages.process();
    // Pushing moves the box on to row 4 while the hero takes its old row 3 in state 6.
    assertEquals(4, box.destRow);
    assertEquals("onto the box's tile", 3, hero.destRow);
    assertEquals(6, hero.state);
  }
}
