import static org.junit.Assert.*;

import org.junit.Test;

/** J4 (shipped configuration, no DemoMode property): demo intro with the DEMO mark; Exit's Yes leads to the buy screen. */
public class DemoTest {

  @Test
  public void demoShowsIntroMarkAndBuyScreen() throws Exception {
    Phone.start();
    Phone.screen(52);
    Phone.press(Phone.SEL);
    Phone.screen(5);
    assertTrue(StageScreen.demoMode);
    assertEquals("DEMO", StageScreen.text(97));
    Phone.waitFor("the DEMO mark drawn at the top left", () -> {
      int[] px = new int[40 * 10];
      Device.buffer.getRGB(px, 0, 40, 2, 2, 40, 10);
      for (int p : px)
        if ((p & 0xFFFFFF) != 0)
          return true;
      return false;
    });
    Phone.toMenu();
    Phone.press(Phone.RSK);
    Phone.screen(13);
    Phone.keys(Phone.UP, Phone.SEL);
    Phone.screen(4);
    Phone.press(Phone.SEL);
    Phone.waitFor("the buy link", () -> Phone.urls.contains("http://localhost/buy"));
  }
}
