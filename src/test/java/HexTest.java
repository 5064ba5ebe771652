/*
 * Skips to level 2 with key 57, walks to the circuit lock and opens it twice. Keys 49, Right, 49,
 * 49 end in the short circuit dialog. Keys 49, Right, 51, 51 close the circuit, and door unit 3
 * starts opening.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J12: level 2's circuit lock (22, hex): a trap fails it; power reaching the goal solves it and opens the door. */
public class HexTest {

  /**
   * Holds each key for 80 ms, then waits 250 ms, so consecutive keys reach the grid as separate
   * presses.
   */
  static void tap(int... keys) {
    for (int key : keys) {
      Phone.hold(key, 80);
      Phone.sleep(250);
    }
  }

  @Test
  public void hexLockFailsAndSolves() throws Exception {
    Phone.playWithCode();
    Phone.press(57);
    Phone.waitFor("level 2", () -> StageScreen.levelId == 2 && StageScreen.screenId == 21);
    Phone.walk(Phone.RIGHT, 7);
    Phone.walk(Phone.DOWN, 4);
    Phone.keys(Phone.DOWN, Phone.SEL);
    Phone.waitFor("the hex grid", () -> StageScreen.puzzleType == 1 && StageScreen.phase == 1);
    tap(49, Phone.RIGHT, 49, 49);
    Phone.screen(24);
    assertEquals("Short circuit! Try again.", StageScreen.dialogLines[0][0]);
    Phone.press(Phone.SEL);
    Phone.screen(21);
    Phone.press(Phone.SEL);
    Phone.waitFor("the hex grid", () -> StageScreen.puzzleType == 1 && StageScreen.phase == 1);
    tap(49, Phone.RIGHT, 51, 51);
    Phone.screen(21);
    assertEquals("The circuit is closed. The door opens.", StageScreen.toast);
    Phone.waitFor("door 2 opening", () -> ActorRegistry.find(3).animation != 0);
  }
}
