import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J20: RSK or the Exit entry ask (13); No stays, Yes saves the progress and ends the MIDlet. */
public class ExitTest {

  @Test
  public void yesSavesAndEndsTheMidlet() throws Exception {
    Phone.start("DemoMode", "false");
    Phone.toMenu();
    assertSame(PlatformMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    Phone.press(Phone.RSK);
    Phone.screen(13);
    // Sel on the default choice is No, which returns to the menu.
    Phone.press(Phone.SEL);
    Phone.screen(6);
    Phone.keys(Phone.UP, Phone.SEL);
    Phone.screen(13);
    // With the store deleted first, the record found afterwards must come from Yes.
    RecordStore.deleteRecordStore("rec1");
    Phone.keys(Phone.UP, Phone.SEL);
    Phone.waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != PlatformMIDlet.instance);
    assertNotNull(Device.loadRecord(1));
  }
}
