import static org.junit.Assert.*;

import org.junit.Test;

/** J19: More games and the extra link ask first (17 / 18); Yes asks the phone to open the URL. */
public class LinksTest {

  @Test
  public void linksOpenTheirUrls() throws Exception {
    Phone.start("DemoMode", "false");
    Phone.toMenu();
    Phone.keys(Phone.DOWN, Phone.SEL);
    Phone.screen(17);
    Phone.press(Phone.SEL);
    // Phone.start's message listener fills urls.
    Phone.waitFor("the games link", () -> Phone.urls.contains("http://localhost/games"));
    // The question stays open after the URL is asked for.
    assertEquals(17, StageScreen.screenId);
    // CLEAR backs out to the main menu (6).
    Phone.press(Phone.CLEAR);
    Phone.screen(6);
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SEL);
    Phone.screen(18);
    Phone.press(Phone.SEL);
    Phone.waitFor("the extra link", () -> Phone.urls.contains("http://localhost/extra"));
  }
}
