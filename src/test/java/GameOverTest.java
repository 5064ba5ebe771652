import static org.junit.Assert.*;

import org.junit.Test;

/** J14: caught by the guard, game over (16): Yes retries the stage (3, then 21); No returns to the menu (2, then 6). */
public class GameOverTest {

  // walks down the doorway column into the guard room of level 1
  static void getCaught() {
    Phone.hold(Phone.LEFT, 250);
    // 2.5 s of Down is long enough to reach the guard and be caught.
    Phone.hold(Phone.DOWN, 2500);
    Phone.screen(16);
  }

  @Test
  public void retryOrBackToTheMenu() throws Exception {
    Phone.start("DemoMode", "false");
    Phone.toMenu();
    Phone.press(Phone.SEL);
    Phone.screen(21);
    getCaught();
    Phone.press(Phone.SEL);
    Phone.screen(3);
    Phone.screen(21);
    assertEquals(1, StageScreen.levelId);
    // A retry restarts at the level's start tile (2, 2).
    assertEquals(2, ActorRegistry.focus.col);
    assertEquals(2, ActorRegistry.focus.row);
    getCaught();
    Phone.keys(Phone.DOWN, Phone.SEL);
    Phone.screen(2);
    Phone.screen(6);
  }
}
