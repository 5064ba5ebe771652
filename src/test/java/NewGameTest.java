import static org.junit.Assert.*;

import org.junit.Test;

/** J5: New game shows the loading bar (3), then play (21) of level 1; with a save past level 2 it asks first (12). */
public class NewGameTest {

  @Test
  public void newGameLoadsLevelOneAndConfirmsOverASave() throws Exception {
    Phone.start("DemoMode", "false");
    Phone.toMenu();
    // With the code on, key 9 (57) clears a stage, so the save quickly gets past level 2.
    Phone.secretCode();
    Phone.press(Phone.SEL);
    Phone.screen(3);
    Phone.screen(21);
    assertEquals(1, StageScreen.levelId);
    for (int level = 2; level <= 3; level++) {
      Phone.press(57);
      Phone.screen(3);
      Phone.screen(21);
      assertEquals(level, StageScreen.levelId);
    }
    // Quit from the pause menu confirms on 14; UP, SEL there takes Yes back to the menu.
    Phone.keys(Phone.LSK, Phone.UP, Phone.SEL);
    Phone.screen(14);
    Phone.keys(Phone.UP, Phone.SEL);
    Phone.screen(6);
    Phone.press(Phone.SEL);
    Phone.screen(12);
    // Confirming overwrites the progress: play starts again at level 1.
    Phone.keys(Phone.UP, Phone.SEL);
    Phone.screen(3);
    Phone.screen(21);
    assertEquals(1, StageScreen.levelId);
  }
}
