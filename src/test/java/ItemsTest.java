import static org.junit.Assert.*;

import org.junit.Test;

/**
 * J7: a pickup shows "name Xn" (24) and fills a slot; RSK opens item select (23), Left/Right move,
 * Sel goes back; keys 1/3/7 choose; Sel uses the item. One playthrough with the secret code (9
 * skips a level): hero 0 speed shoes and hide (level 1), hero 1 boomerang, lasso and crossbow
 * (level 2), hero 2 plane, puppet and kind 6 (level 3).
 */
public class ItemsTest {

  static Unit hero;


  // walks onto a pickup; checks the dialog text unless it is null, and closes it
  static void pickUp(int key, int col, int row, String text) {
    Phone.step(key, col, row);
    Phone.screen(24);
    if (text != null)
      assertEquals(text, StageScreen.dialogLines[0][0]);
    Phone.press(Phone.SEL);
    Phone.screen(21);
  }

  // the three pickups of row 4 (columns 2, 4, 6) from the start tile; b and c are the texts of the last two
  static void pickUpRow(String b, String c) {
    Phone.step(Phone.DOWN, 2, 3);
    // The first pickup's text is not checked.
    pickUp(Phone.DOWN, 2, 4, null);
    Phone.step(Phone.RIGHT, 3, 4);
    pickUp(Phone.RIGHT, 4, 4, b);
    Phone.step(Phone.RIGHT, 5, 4);
    pickUp(Phone.RIGHT, 6, 4, c);
  }

  static void nextLevel() {
    int next = StageScreen.levelId + 1;
    Phone.press(57);
    Phone.waitFor("level " + next, () -> StageScreen.screenId == 21 && StageScreen.levelId == next);
    Phone.sleep(300);
    hero = ActorRegistry.focus;
  }

  static int tilesWalked(int key, int millis) {
    int c = hero.col;
    Phone.hold(key, millis);
    // subCol 8 is the tile centre, so the count waits until the hero has fully stopped.
    Phone.waitFor("the hero stops", () -> hero.subCol == 8 && hero.state == 0);
    return Math.abs(hero.col - c);
  }

  // at (1,3) facing down the guard comes up the doorway column; Sel once it is within range
  static Unit guardHit(int id, int range) {
    // The path goes from (6, 4) up to row 2, left to column 1, then down to (1, 3).
    Phone.step(Phone.UP, 6, 3);
    Phone.step(Phone.UP, 6, 2);
    for (int col = 5; col >= 1; col--)
      Phone.step(Phone.LEFT, col, 2);
    Phone.step(Phone.DOWN, 1, 3);
    Unit guard = ActorRegistry.find(id);
    // Waits for the guard to be in column 1, no more than range rows below the hero.
    Phone.waitFor("the guard in line", () -> guard.col == 1 && guard.row - 3 <= range);
    Phone.press(Phone.SEL);
    // Any drop of health below 500 counts as the hit.
    Phone.waitFor("the guard hit", () -> guard.health < 500);
    return guard;
  }

  @Test
  public void eachHeroUsesItsItems() throws Exception {
    Phone.playWithCode();
    hero = ActorRegistry.focus;

    // hero 0: speed shoes (slot 1), kind 2 x2 (slot 2), hide x1 (slot 3)
    pickUpRow(StageScreen.text(11) + " X2", StageScreen.text(12) + " X1");
    // Indexed by slot: slot 1 holds -1, and slots 2 and 3 hold the picked-up counts 2 and 1.
    assertArrayEquals(new byte[] {0, -1, 2, 1}, hero.counts);
    assertEquals(1, hero.slot);
    Phone.press(Phone.RSK);
    Phone.screen(23);
    Phone.press(Phone.RIGHT);
    assertEquals(2, hero.slot);
    Phone.keys(Phone.RIGHT, Phone.LEFT, Phone.LEFT);
    assertEquals(1, hero.slot);
    Phone.press(Phone.SEL);
    Phone.screen(21);
    // Keys 7, 3 and 1 (55, 51, 49) select slots 3, 2 and 1.
    Phone.press(55);
    assertEquals(3, hero.slot);
    Phone.press(51);
    assertEquals(2, hero.slot);
    Phone.press(49);
    assertEquals(1, hero.slot);
    Phone.step(Phone.UP, 6, 3);
    // The same 800 ms hold before and after using the shoes makes the two tile counts comparable.
    int slow = tilesWalked(Phone.LEFT, 800);
    Phone.press(Phone.SEL);
    int fast = tilesWalked(Phone.RIGHT, 800);
    assertTrue("faster walking: " + slow + " then " + fast + " tiles", fast > slow);
    // Key 7 selects hide, and using it spends the only one.
    Phone.keys(55, Phone.SEL);
    assertEquals("hidden", 6, hero.animation);
    assertEquals(0, hero.counts[3]);

    // hero 1: boomerang (slot 1), lasso (slot 2), crossbow x5 (slot 3)
    nextLevel();
    pickUpRow(StageScreen.text(15), StageScreen.text(16) + " X5");
    Phone.press(Phone.SEL);
    // animState is 0 while the boomerang flies and -1 once it is back.
    Phone.waitFor("the boomerang flies", () -> StageScreen.animState == 0);
    Phone.waitFor("the boomerang is back", () -> StageScreen.animState == -1);
    Phone.keys(51, Phone.SEL);
    Phone.waitFor("the lasso flies", () -> hero.follower != null && hero.follower.unitType == 22 && hero.state == 10);
    Phone.waitFor("the lasso is back", () -> hero.follower == null && hero.state == 0);
    Phone.press(55);
    // The crossbow (slot 3) hits guard 7 within 5 rows, and its count drops from 5 to 4.
    Unit guard = guardHit(7, 5);
    assertEquals("knocked out", 2, guard.state);
    assertEquals(4, hero.counts[3]);

    // hero 2: kind 6 x1 (slot 1), puppet x2 (slot 2), plane x2 (slot 3)
    nextLevel();
    pickUpRow(StageScreen.text(19) + " X2", StageScreen.text(20) + " X2");
    Phone.keys(55, Phone.SEL);
    Phone.waitFor("the plane has the focus", () -> ActorRegistry.focus.unitType == 24);
    Unit plane = ActorRegistry.focus;
    Phone.hold(Phone.DOWN, 600);
    assertTrue("the plane is steered", plane.row > 4);
    // When the plane lands, the focus goes back to the hero.
    Phone.waitFor("the plane lands, the hero has the focus", () -> ActorRegistry.focus == hero && hero.state == 0);
    Phone.keys(51, Phone.SEL);
    Phone.waitFor("the puppet has the focus", () -> ActorRegistry.focus.unitType == 19 && Cursor.mode == 5);
    // Using the puppet takes one of the two; calling it back with RSK returns the count to 2.
    assertEquals(1, hero.counts[2]);
    Phone.press(Phone.RSK);
    Phone.waitFor("the puppet is called back", () -> ActorRegistry.focus == hero && hero.counts[2] == 2);

    // set down at (1,2) and steered into the guard's doorway column, the puppet is caught; the hero
    // has the focus again and walks back to (6,4)
    Phone.step(Phone.UP, 6, 3);
    Phone.step(Phone.UP, 6, 2);
    for (int col = 5; col >= 2; col--)
      Phone.step(Phone.LEFT, col, 2);
    Phone.keys(51, Phone.SEL);
    Phone.waitFor("the puppet has the focus", () -> ActorRegistry.focus.unitType == 19);
    Phone.step(Phone.DOWN, 1, 3);
    Phone.waitFor("the puppet is caught, the hero has the focus", () -> ActorRegistry.focus == hero);
    Phone.screen(21);
    for (int col = 3; col <= 6; col++)
      Phone.step(Phone.RIGHT, col, 2);
    Phone.step(Phone.DOWN, 6, 3);
    Phone.step(Phone.DOWN, 6, 4);
    // Key 1 selects kind 6 (slot 1), which must hit guard 6 within 3 rows.
    Phone.press(49);
    guardHit(6, 3);
  }
}
