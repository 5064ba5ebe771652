import static org.junit.Assert.*;

import org.junit.Test;

/**
 * J13 (full version): reaching the exit loads the next floor and saves it; after the last of the
 * 16 floors the credits (9) show, and Select level then lists 16 rows, each loading its own floor.
 */
public class StageClearTest {

  /**
   * The same route reaches the exit on floor 1 and on floor 16; walk stops early once play ends.
   */
  static void toExit() {
    Phone.walk(Phone.RIGHT, 11);
    Phone.walk(Phone.DOWN, 15);
    Phone.walk(Phone.LEFT, 6);
  }

  @Test
  public void exitLoadsNextFloorAndLastShowsCredits() throws Exception {
    Phone.playWithCode();
    toExit();
    Phone.waitFor("level 2", () -> StageScreen.levelId == 2 && StageScreen.screenId == 21);
    // Byte 1 of record 1 holds the saved floor.
    assertEquals(2, Device.loadRecord(1)[1]);
    for (int level = 3; level <= 16; level++) {
      int next = level;
      // Key 9 clears each floor, and the save follows.
      Phone.press(57);
      Phone.waitFor("level " + next, () -> StageScreen.levelId == next && StageScreen.screenId == 21);
      assertEquals(next, Device.loadRecord(1)[1]);
    }
    toExit();
    Phone.screen(9);
    // Byte 8 of record 1 is set once the last floor is cleared.
    assertEquals(1, Device.loadRecord(1)[8]);
    Phone.press(Phone.RSK);
    Phone.screen(6);
    Phone.keys(Phone.DOWN, Phone.SEL);
    Phone.screen(20);
    assertEquals(16, StageScreen.levelMenuCount);
    // Seven DOWN presses from row 1 land on row 8, which loads floor 8.
    for (int row = 1; row < 8; row++)
      Phone.press(Phone.DOWN);
    Phone.press(Phone.SEL);
    Phone.screen(3);
    Phone.screen(21);
    assertEquals(8, StageScreen.levelId);
  }
}
