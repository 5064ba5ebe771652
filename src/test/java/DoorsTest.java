import static org.junit.Assert.*;

import org.junit.Test;

/** J8: Sel facing the switch runs the level script: the door opens and lets the hero through; walking into the box (level 2) pushes it. */
public class DoorsTest {

  static Unit hero;

  static void step(int key, int col, int row) {
    Phone.hold(key, 100);
    Phone.waitFor("the hero at " + col + "," + row, () -> hero.col == col && hero.row == row && hero.subCol == 8 && hero.subRow == 8);
    Phone.sleep(150);
  }

  @Test
  public void switchOpensTheDoorAndTheBoxIsPushed() throws Exception {
    Phone.start("DemoMode", "false");
    Phone.toMenu();
    Phone.keys(Phone.STAR, Phone.POUND, 51, 54, 54, 55, 50, 56, 55, Phone.POUND, Phone.SEL);
    Phone.screen(21);
    hero = ActorRegistry.focus;
    Unit door = ActorRegistry.find(2);
    for (int col = 3; col <= 5; col++)
      step(Phone.RIGHT, col, 2);
    for (int row = 3; row <= 6; row++)
      step(Phone.DOWN, 5, row);
    Phone.press(Phone.DOWN);
    assertEquals("facing the switch", 2, hero.facingCode);
    assertEquals(0, door.animation);
    Phone.press(Phone.SEL);
    Phone.waitFor("the door open", () -> door.animation == 2);
    step(Phone.RIGHT, 6, 6);
    step(Phone.DOWN, 6, 7);
    step(Phone.DOWN, 6, 8);

    Phone.press(57);
    Phone.waitFor("level 2", () -> StageScreen.screenId == 21 && StageScreen.levelId == 2);
    Phone.sleep(300);
    hero = ActorRegistry.focus;
    Unit box = ActorRegistry.find(6);
    assertEquals(6, box.unitType);
    for (int col = 3; col <= 12; col++)
      step(Phone.RIGHT, col, 2);
    step(Phone.DOWN, 12, 3);
    Phone.waitFor("the box pushed", () -> {
      Phone.hold(Phone.LEFT, 200);
      return box.col < 11 && hero.col < 12;
    });
  }
}
