/*
 * Walks the hero to level 1's lock and opens the dial puzzle three times. Sel pressed three times
 * gives the wrong combination dialog. RSK backs out and leaves the door shut. A held key sequence
 * enters the right code, and door unit 3 starts opening.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J11: Sel at the lock opens the dial puzzle (22); a wrong code fails, RSK cancels, the right code opens the door. */
public class DialLockTest {

  /**
   * Waits for phase 1 of screen 22, not just the screen id, before any dial key is sent.
   */
  static void openLock() {
    Phone.press(Phone.SEL);
    Phone.waitFor("the dials", () -> StageScreen.screenId == 22 && StageScreen.phase == 1);
  }

  @Test
  public void dialLockFailsCancelsAndOpens() throws Exception {
    Phone.start("DemoMode", "false");
    Phone.toMenu();
    Phone.press(Phone.SEL);
    Phone.screen(21);
    Phone.walk(Phone.RIGHT, 7);
    Phone.walk(Phone.DOWN, 4);
    Phone.press(Phone.DOWN);
    openLock();
    Phone.keys(Phone.SEL, Phone.SEL, Phone.SEL);
    Phone.screen(24);
    assertEquals("Wrong combination. Try", StageScreen.dialogLines[0][0]);
    Phone.press(Phone.SEL);
    Phone.screen(21);
    openLock();
    Phone.press(Phone.RSK);
    Phone.screen(21);
    assertEquals("You step back from the lock.", StageScreen.toast);
    // Unit 3 is the door, and animation 0 shows it is still shut after the cancel.
    assertEquals(0, ActorRegistry.find(3).animation);
    openLock();
    for (int key : new int[] {Phone.LEFT, Phone.LEFT, Phone.SEL, Phone.RIGHT, Phone.RIGHT, Phone.SEL, Phone.SEL}) {
      Phone.hold(key, 80);
      Phone.sleep(250);
    }
    Phone.screen(21);
    assertEquals("The lock clicks open.", StageScreen.toast);
    Phone.waitFor("door 2 opening", () -> ActorRegistry.find(3).animation != 0);
  }
}
