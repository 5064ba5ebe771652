/*
 * Plays level 1 on the headless phone and checks movement and the HUD together. rgb samples single
 * pixels of Device.buffer, so HUD checks compare colours against the panel background instead of
 * reading game state. The route is a chain of single steps, each waiting for the hero to settle on
 * the tile centre before the next key, so a missed key fails at the exact tile. The long walk at
 * the end only checks that the view's viewY grows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J6: the hero walks tile by tile (arrows and 2/4/6/8), a wall blocks, the view follows, the HUD shows the hero icon and a slot. */
public class MoveTest {

  /**
   * Reads one pixel and masks off alpha, so the assertions compare colours only.
   */
  static int rgb(int x, int y) {
    int[] p = new int[1];
    Device.buffer.getRGB(p, 0, 1, x, y, 1, 1);
    return p[0] & 0xFFFFFF;
  }


  @Test
  public void heroWalksWallsBlockViewFollows() throws Exception {
    Phone.start("DemoMode", "false");
    Phone.toMenu();
    Phone.press(Phone.SEL);
    Phone.screen(21);
    Unit hero = ActorRegistry.focus;
    assertEquals(2, hero.col);
    assertEquals(2, hero.row);
    int panel = rgb(StageScreen.panelX + 2, StageScreen.panelY + 2);
    assertNotEquals("hero icon", panel, rgb(StageScreen.iconX, StageScreen.iconY));
    short[] b = StageScreen.slotFrames[0].getBounds();
    // The sample point is one and a half frame widths plus slotGap right of slotX and half a frame
    // high below slotY. With a 20 x 20 frame and a gap of 4 it lands at slotX + 34, slotY + 10.
    int slotX = StageScreen.slotX + (b[2] - b[0]) * 3 / 2 + StageScreen.slotGap, slotY = StageScreen.slotY + (b[3] - b[1]) / 2;
    assertEquals("slot 1 empty", panel, rgb(slotX, slotY));
    Phone.step(Phone.RIGHT, 3, 2);
    // 54 and 52 are the MIDP codes for keys 6 and 4, and 56 and 50 further down are 8 and 2, so
    // the digit keys get tested next to the arrows.
    Phone.step(54, 4, 2);
    Phone.step(52, 3, 2);
    Phone.step(Phone.LEFT, 2, 2);
    Phone.step(Phone.DOWN, 2, 3);
    Phone.step(56, 2, 4);
    Phone.screen(24);
    Phone.press(Phone.SEL);
    Phone.screen(21);
    assertNotEquals("slot 1 drawn", panel, rgb(slotX, slotY));
    Phone.step(50, 2, 3);
    // 1.5 s of holding would cross several open tiles, so ending on row 1 shows the wall stopped
    // the hero.
    Phone.hold(Phone.UP, 1500);
    assertEquals("the wall above row 1 blocks", 1, hero.row);
    // viewY is captured before the long walk to column 13 and row 12, and the wait only asks that
    // it grew.
    int viewY = StageScreen.world.level.viewY;
    for (int col = 3; col <= 13; col++)
      Phone.step(54, col, 1);
    for (int row = 2; row <= 12; row++)
      Phone.step(Phone.DOWN, 13, row);
    Phone.waitFor("the view scrolled down", () -> StageScreen.world.level.viewY > viewY);
  }
}
