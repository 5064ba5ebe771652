import static org.junit.Assert.*;

import org.junit.Test;

/** J2: the language menu at the first start and in Options; the choice is saved and read at the next start. */
public class LanguageTest {

  @Test
  public void chosenLanguageIsUsedSavedAndSkipsTheMenuNextStart() throws Exception {
    Phone.start("DemoMode", "false");
    Phone.screen(52);
    Phone.press(Phone.SEL);
    Phone.screen(11);
    assertEquals("Enable sound?", StageScreen.text(30));
    Phone.toMenu();
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SEL);
    Phone.screen(7);
    Phone.keys(Phone.DOWN, Phone.SEL);
    Phone.screen(52);
    // The second row picks the second language, and Options (7) then shows its German title; byte
    // 7 of record 1 holds the chosen index.
    Phone.keys(Phone.DOWN, Phone.SEL);
    Phone.screen(7);
    assertEquals("Optionen", StageScreen.text(56));
    assertEquals(1, Device.loadRecord(1)[7]);

    Class<?> game = Phone.restart();
    // Reflection is needed because the reloaded StageScreen is a different class from the one this
    // test was compiled against.
    Phone.waitFor("the sound question", () -> game.getField("screenId").getInt(null) == 11);
    assertEquals("Ton einschalten?", game.getMethod("text", int.class).invoke(null, 30));
  }
}
