/*
 * Reaches level 3 by pressing key 57 twice and walks down a tile, then quits to the menu and
 * checks that Continue brings back level 3 and the hero's row, and that Select level with one Down
 * loads level 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J16 (full version, past level 2): menu Continue loads the saved stage, Select level the chosen one. */
public class ContinueTest {

  /**
   * LSK opens the pause menu, where Up and Sel pick the quit entry; Up and Sel again answer the
   * question on screen 14 before the menu (6) shows.
   */
  static void quitToMenu() {
    Phone.keys(Phone.LSK, Phone.UP, Phone.SEL);
    Phone.screen(14);
    Phone.keys(Phone.UP, Phone.SEL);
    Phone.screen(6);
  }

  @Test
  public void continueAndSelectLevelLoadTheirStage() throws Exception {
    Phone.playWithCode();
    Phone.press(57);
    Phone.waitFor("level 2", () -> StageScreen.levelId == 2 && StageScreen.screenId == 21);
    Phone.press(57);
    Phone.waitFor("level 3", () -> StageScreen.levelId == 3 && StageScreen.screenId == 21);
    Phone.walk(Phone.DOWN, 1);
    quitToMenu();
    Phone.keys(Phone.DOWN, Phone.SEL);
    Phone.screen(3);
    Phone.screen(21);
    assertEquals(3, StageScreen.levelId);
    assertEquals(2, ActorRegistry.focus.row);
    quitToMenu();
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SEL);
    Phone.screen(20);
    Phone.keys(Phone.DOWN, Phone.SEL);
    Phone.screen(3);
    Phone.screen(21);
    assertEquals(2, StageScreen.levelId);
  }
}
