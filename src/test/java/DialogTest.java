import static org.junit.Assert.*;

import org.junit.Test;

/** J10: level 1's sign opens a dialog (24) that pages with Sel and closes back to play; the switch shows a toast that fades. */
public class DialogTest {

  @Test
  public void signDialogPagesAndSwitchToastFades() throws Exception {
    Phone.start("DemoMode", "false");
    Phone.toMenu();
    Phone.press(Phone.SEL);
    Phone.screen(21);
    Phone.walk(Phone.RIGHT, 8);
    Phone.walk(Phone.DOWN, 3);
    // Stepping onto the sign's tile opens the dialog with no key press.
    Phone.screen(24);
    assertEquals(3, StageScreen.dialogLines.length);
    for (int page = 0; page < 3; page++) {
      assertEquals(page, StageScreen.dialogPage);
      // The Sel on the last page closes the dialog.
      Phone.press(Phone.SEL);
    }
    Phone.screen(21);
    Phone.walk(Phone.DOWN, 1);
    Phone.walk(Phone.LEFT, 5);
    Phone.keys(Phone.DOWN, Phone.SEL);
    Phone.waitFor("the toast", () -> StageScreen.toastTimer > 0);
    assertEquals("The door is open.", StageScreen.toast);
    // toastTimer turns negative once the toast has faded.
    Phone.waitFor("the toast faded", () -> StageScreen.toastTimer < 0);
    assertEquals(21, StageScreen.screenId);
  }
}
