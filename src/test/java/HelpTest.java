import static org.junit.Assert.*;

import org.junit.Test;

/** J17: help from the menu and from the pause menu; Sel turns the 15 pages, RSK goes back. */
public class HelpTest {

  @Test
  public void helpPagesTurnAndGoBack() throws Exception {
    Phone.start("DemoMode", "false");
    Phone.toMenu();
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SEL);
    Phone.screen(8);
    // Here frameCounter is the help page index; the 15th Sel wraps it back to 0.
    assertEquals(0, StageScreen.frameCounter);
    for (int page = 1; page <= 15; page++) {
      Phone.press(Phone.SEL);
      assertEquals(page % 15, StageScreen.frameCounter);
    }
    Phone.press(Phone.RSK);
    Phone.screen(6);

    Phone.press(Phone.SEL);
    Phone.screen(21);
    Phone.press(Phone.LSK);
    Phone.screen(19);
    // Three Downs reach the fourth pause menu entry, Help.
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SEL);
    Phone.screen(8);
    Phone.press(Phone.RSK);
    Phone.screen(19);
  }
}
