import static org.junit.Assert.*;

import org.junit.Test;

/** J13 (full version): reaching the exit loads the next floor and saves it; after the last stage the credits (9) show. */
public class StageClearTest {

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
    assertEquals(2, Device.loadRecord(1)[1]);
    Phone.press(57);
    Phone.waitFor("level 3", () -> StageScreen.levelId == 3 && StageScreen.screenId == 21);
    assertEquals(3, Device.loadRecord(1)[1]);
    toExit();
    Phone.screen(9);
    assertEquals(1, Device.loadRecord(1)[8]);
  }
}
