import static org.junit.Assert.*;

import org.junit.Test;

/**
 * J4 (shipped configuration, no DemoMode property): demo intro with the DEMO mark; Exit's Yes leads to the buy screen;
 * after a restart, play stops after floor 2 at the buy screen, whose Sel asks for the buy link.
 */
public class DemoTest {

  @Test
  public void demoShowsIntroMarkAndBuyScreen() throws Exception {
    // With no properties, this is the shipped demo configuration.
    Phone.start();
    Phone.screen(52);
    Phone.press(Phone.SEL);
    Phone.screen(5);
    assertTrue(StageScreen.demoMode);
    assertEquals("DEMO", StageScreen.text(97));
    // Any non-black pixel in the 40 x 10 area at (2, 2) counts as the mark.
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

    // After the restart, state is read through the class that restart returns.
    Class<?> game = Phone.restart();
    java.lang.reflect.Field screen = game.getField("screenId"), level = game.getField("levelId");
    Phone.waitFor("the menu", () -> {
      int id = screen.getInt(null);
      // Sel skips any intro or splash screen until the menu (6) shows.
      if (id == 5 || id == 11 || id == 0 || id == 1)
        Phone.press(Phone.SEL);
      return id == 6;
    });
    Phone.sleep(300);
    Phone.secretCode();
    Phone.press(Phone.SEL);
    Phone.waitFor("play", () -> screen.getInt(null) == 21);
    Phone.press(57);
    Phone.waitFor("floor 2", () -> level.getInt(null) == 2 && screen.getInt(null) == 21);
    Phone.press(57);
    Phone.waitFor("the buy screen after floor 2", () -> screen.getInt(null) == 4);
    // Cleared so that the wait below only sees the link from this buy screen.
    Phone.urls.clear();
    Phone.press(Phone.SEL);
    Phone.waitFor("the buy link", () -> Phone.urls.contains("http://localhost/buy"));
  }
}
