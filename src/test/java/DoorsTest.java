/*
 * Plays level 1 with the secret code and steps the hero to face the switch. It waits for door unit
 * 2 to reach animation 2, then walks through the doorway. On level 2 it holds Left from (12,3)
 * against box unit 6 until the box is pushed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J8: Sel facing the switch runs the level script: the door opens and lets the hero through; walking into the box (level 2) pushes it. */
public class DoorsTest {

  static Unit hero;


  @Test
  public void switchOpensTheDoorAndTheBoxIsPushed() throws Exception {
    Phone.playWithCode();
    hero = ActorRegistry.focus;
    Unit door = ActorRegistry.find(2);
    for (int col = 3; col <= 5; col++)
      Phone.step(Phone.RIGHT, col, 2);
    for (int row = 3; row <= 6; row++)
      Phone.step(Phone.DOWN, 5, row);
    Phone.press(Phone.DOWN);
    assertEquals("facing the switch", 2, hero.facingCode);
    assertEquals(0, door.animation);
    Phone.press(Phone.SEL);
    Phone.waitFor("the door open", () -> door.animation == 2);
    Phone.step(Phone.RIGHT, 6, 6);
    Phone.step(Phone.DOWN, 6, 7);
    Phone.step(Phone.DOWN, 6, 8);

    Phone.press(57);
    Phone.waitFor("level 2", () -> StageScreen.screenId == 21 && StageScreen.levelId == 2);
    Phone.sleep(300);
    hero = ActorRegistry.focus;
    Unit box = ActorRegistry.find(6);
    assertEquals(6, box.unitType);
    for (int col = 3; col <= 12; col++)
      Phone.step(Phone.RIGHT, col, 2);
    Phone.step(Phone.DOWN, 12, 3);
    // Left is held again on each poll. The check passes once the box is left of column 11 and the
    // hero has left column 12.
    Phone.waitFor("the box pushed", () -> {
      Phone.hold(Phone.LEFT, 200);
      return box.col < 11 && hero.col < 12;
    });
  }
}
