import static org.junit.Assert.*;

import org.junit.Test;

/**
 * J15: LSK in play opens the pause menu (19), which stops the world: Resume, Restart (confirm 15),
 * Quit to menu (confirm 14). Its Options and Help rows are driven in SoundTest and HelpTest.
 */
public class PauseTest {

  @Test
  public void pauseResumeRestartQuit() throws Exception {
    Phone.start("DemoMode", "false");
    Phone.toMenu();
    Phone.press(Phone.SEL);
    Phone.screen(21);
    Unit hero = ActorRegistry.focus, guard = ActorRegistry.find(6);
    Phone.hold(Phone.RIGHT, 100);
    // subCol 8 means the hero stands centred on the tile, so the step has finished before the
    // pause.
    Phone.waitFor("the hero at 3,2", () -> hero.col == 3 && hero.subCol == 8);
    Phone.press(Phone.LSK);
    Phone.screen(19);
    // Sampled after the pause opens; the guard must not move in the second that follows.
    int gx = guard.pixelX(), gy = guard.pixelY();
    Phone.sleep(1000);
    assertTrue("the world stands still", gx == guard.pixelX() && gy == guard.pixelY());
    Phone.press(Phone.SEL);
    Phone.screen(21);
    // Movement after resume shows the guard stood still only because of the pause.
    Phone.waitFor("the guard walks on", () -> gx != guard.pixelX() || gy != guard.pixelY());
    assertEquals(3, hero.col);

    Phone.keys(Phone.LSK, Phone.DOWN, Phone.SEL);
    Phone.screen(15);
    // SEL on the first row of a confirmation returns to the pause menu, so Yes is reached with UP,
    // SEL.
    Phone.press(Phone.SEL);
    Phone.screen(19);
    Phone.keys(Phone.DOWN, Phone.SEL);
    Phone.screen(15);
    Phone.keys(Phone.UP, Phone.SEL);
    Phone.screen(3);
    Phone.screen(21);
    // The hero had walked to column 3, so column 2 shows the level was reloaded.
    assertEquals("restarted at the start tile", 2, ActorRegistry.focus.col);

    Phone.keys(Phone.LSK, Phone.UP, Phone.SEL);
    Phone.screen(14);
    Phone.press(Phone.SEL);
    Phone.screen(19);
    Phone.keys(Phone.UP, Phone.SEL);
    Phone.screen(14);
    Phone.keys(Phone.UP, Phone.SEL);
    // Quitting passes through screen 2 before the main menu.
    Phone.screen(2);
    Phone.screen(6);
  }
}
