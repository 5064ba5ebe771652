import static org.junit.Assert.*;

import org.junit.Test;

/** J21 on the menus: after a call the paused card (53) shows; RSK returns to the menu. */
public class InterruptTest {

  @Test
  public void pausedCardAfterACall() throws Exception {
    Phone.start("DemoMode", "false");
    Phone.toMenu();
    Phone.interrupt();
    Phone.screen(53);
    assertEquals("Paused", StageScreen.text(93));
    Phone.press(Phone.RSK);
    Phone.screen(6);
  }
}
