import static org.junit.Assert.*;

import org.junit.Test;

/** J22: the code `* # 3 6 6 7 2 8 7 #` on the main menu; then 9 in a puzzle solves it and 9 in play clears the stage. */
public class SecretCodeTest {

  @Test
  public void nineSolvesThePuzzleAndClearsTheStage() throws Exception {
    Phone.start("DemoMode", "false");
    Phone.toMenu();
    Phone.secretCode();
    // The flag is set as soon as the last # is pressed, while still on the menu.
    assertTrue(StageScreen.secretFlag);
    Phone.press(Phone.SEL);
    Phone.screen(21);
    Phone.walk(Phone.RIGHT, 7);
    Phone.walk(Phone.DOWN, 4);
    Phone.keys(Phone.DOWN, Phone.SEL);
    // Phase 1 is awaited so that the 9 reaches the dials.
    Phone.waitFor("the dials", () -> StageScreen.screenId == 22 && StageScreen.phase == 1);
    assertEquals(0, ActorRegistry.find(3).animation);
    Phone.press(57);
    Phone.screen(21);
    // Solving makes unit 3 start its door animation.
    Phone.waitFor("door 2 opening", () -> ActorRegistry.find(3).animation != 0);
    // In play, 9 clears the stage: loading (3), then level 2.
    Phone.press(57);
    Phone.screen(3);
    Phone.screen(21);
    assertEquals(2, StageScreen.levelId);
  }
}
