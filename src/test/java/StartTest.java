import static org.junit.Assert.*;

import org.junit.Test;

/** J1: a first start goes language menu, sound question, logos, menu loading, title, main menu. */
public class StartTest {

  @Test
  public void firstStartReachesTheMainMenu() throws Exception {
    Phone.start("DemoMode", "false");
    Phone.screen(52);
    Phone.press(Phone.SEL);
    Phone.screen(11);
    Phone.press(Phone.SEL);
    Phone.screen(0);
    // Two presses step past the logos to the title (1).
    Phone.keys(Phone.SEL, Phone.SEL);
    Phone.screen(1);
    Phone.press(Phone.SEL);
    Phone.screen(6);
  }
}
