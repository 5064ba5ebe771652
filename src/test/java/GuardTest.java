/*
 * Waits for guard unit 6 to pass its waypoints (3,8) and (3,12), then steps the hero to (1,3) in
 * its sight. It samples the alarm icon's centre pixel until more than one colour shows a blink,
 * then waits for the catch and game over (16).
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** J9: the guard patrols, sees the hero, raises the blinking alarm, chases and catches it: at zero health, game over (16). */
public class GuardTest {

  static Unit hero;


  @Test
  public void guardPatrolsSeesChasesAndCatches() throws Exception {
    Phone.start("DemoMode", "false");
    Phone.toMenu();
    Phone.press(Phone.SEL);
    Phone.screen(21);
    hero = ActorRegistry.focus;
    Unit guard = ActorRegistry.find(6);
    assertEquals(21, guard.unitType);
    Phone.waitFor("the guard at its waypoint (3,8)", () -> guard.col == 3 && guard.row == 8);
    Phone.waitFor("the guard at its waypoint (3,12)", () -> guard.col == 3 && guard.row == 12);
    assertFalse(UnitController.alertActive);
    Phone.step(Phone.LEFT, 1, 2);
    Phone.step(Phone.DOWN, 1, 3);
    Phone.waitFor("the guard sees the hero", () -> UnitController.alertActive && guard.chaseTargetId == hero.id);
    short[] b = StageScreen.blinkIcon.getBounds();
    // Centre pixel of the blink icon: the blink position plus half the sum of the bounds' opposite
    // edges on each axis.
    int x = StageScreen.blinkX + (b[0] + b[2]) / 2, y = StageScreen.blinkY + (b[1] + b[3]) / 2;
    Set<Integer> colours = new HashSet<Integer>();
    int[] px = new int[1];
    // The guard's row is saved before sampling, so the later check shows it moved up toward the
    // hero, ending on row 4.
    int row = guard.row;
    for (int i = 0; i < 40 && StageScreen.screenId == 21; i++) {
      Device.buffer.getRGB(px, 0, 1, x, y, 1, 1);
      colours.add(px[0]);
      Phone.sleep(15);
    }
    assertTrue("the alarm icon blinks", colours.size() > 1);
    Phone.waitFor("the hero caught", () -> hero.state == 2);
    assertTrue("the guard chased the hero", guard.row < row && guard.row == 4);
    Phone.screen(16);
  }
}
