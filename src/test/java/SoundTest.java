import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** J3: sound is set by the start question, toggled in Options from the menu and from the pause menu. */
public class SoundTest {

  /**
   * Written by the game's thread and polled by the test thread.
   */
  static volatile boolean playing;

  /** Stands for every clip: the headless phone has no sound device, so Device.loadSound gives null. */
  static final GameObject CLIP = new GameObject() {
    public void play() { playing = true; }
    public void stop() { playing = false; }
  };

  @Test
  public void soundTogglesAndMusicFollows() throws Exception {
    Phone.start("DemoMode", "false");
    Phone.screen(52);
    Phone.press(Phone.SEL);
    Phone.screen(11);
    // Answering No leaves sound off.
    Phone.keys(Phone.DOWN, Phone.SEL);
    Phone.screen(0);
    assertEquals(0, StageScreen.soundSetting);
    Phone.toMenu();
    // Every clip slot gets CLIP, so any music start or stop shows in playing.
    Arrays.fill(StageScreen.soundClips, CLIP);
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SEL);
    Phone.screen(7);
    // The first Options row toggles sound, and the music starts and stops with it.
    Phone.press(Phone.SEL);
    Phone.waitFor("music on", () -> StageScreen.soundSetting == 1 && playing);
    Phone.press(Phone.SEL);
    Phone.waitFor("music off", () -> StageScreen.soundSetting == 0 && !playing);

    // RSK backs out of Options.
    Phone.press(Phone.RSK);
    Phone.screen(6);
    Phone.press(Phone.SEL);
    Phone.screen(21);
    Phone.press(Phone.LSK);
    Phone.screen(19);
    // The third pause row opens Options; RSK then returns to the pause menu (19), not the main
    // menu.
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SEL);
    Phone.screen(7);
    Phone.press(Phone.SEL);
    Phone.waitFor("the sound-on note", () -> StageScreen.soundSetting == 1 && playing);
    Phone.press(Phone.RSK);
    Phone.screen(19);
  }
}
