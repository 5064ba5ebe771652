import static org.junit.Assert.*;

import org.junit.Test;

/** J21: after a call the paused card (53) shows on the menus (RSK returns to the menu), the pause menu (19) in play. */
public class InterruptTest {

  @Test
  public void pausedAfterACall() throws Exception {
    Phone.start("DemoMode", "false");
    Phone.toMenu();
    // On the menus a call leads to the paused card; in play it leads to the pause menu instead.
    Phone.interrupt();
    Phone.screen(53);
    assertEquals("Paused", StageScreen.text(93));
    Phone.press(Phone.RSK);
    Phone.screen(6);
    Phone.press(Phone.SEL);
    Phone.screen(21);
    Phone.interrupt();
    Phone.screen(19);
    Phone.press(Phone.SEL);
    Phone.screen(21);
  }
}
