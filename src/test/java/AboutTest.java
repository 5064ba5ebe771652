import static org.junit.Assert.*;

import org.junit.Test;

/** J18: About scrolls the credits, with the phone's platform name in place of the `*` of text 49. */
public class AboutTest {

  @Test
  public void creditsScrollWithThePlatformName() throws Exception {
    Phone.start("DemoMode", "false");
    Phone.toMenu();
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SEL);
    // Five Downs from the first menu entry reach About, which is screen 9.
    Phone.screen(9);
    String credits = String.join("\n", StageScreen.creditLines);
    assertTrue(credits, credits.contains("Running on " + Device.getPlatformName()));
    assertFalse(credits, credits.contains("*"));
    // Here frameCounter is the credits' vertical position; a drop of more than 10 shows they
    // scroll.
    int top = StageScreen.frameCounter;
    Phone.waitFor("the credits scrolling up", () -> StageScreen.frameCounter < top - 10);
    Phone.press(Phone.RSK);
    Phone.screen(6);
  }
}
