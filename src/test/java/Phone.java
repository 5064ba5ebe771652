import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Test helper: starts the game's MIDlet in MicroEmulator (no window) as a 240 x 320 phone and
 * presses its keys through the canvas. Each test class runs in a JVM of its own (pom.xml).
 */
public final class Phone {

  /**
   * Negative codes are the emulator's soft keys, arrows and CLEAR; STAR and POUND are the ASCII
   * codes of '*' and '#'.
   */
  public static final int STAR = 42, POUND = 35, CLEAR = -8, LSK = -6, RSK = -7, SEL = -5,
      UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  /** URLs the MIDlet asked the phone to open. */
  public static final List<String> urls = new ArrayList<String>();

  private Phone() {}

  /** Starts PlatformMIDlet; jad holds JAD properties ("DemoMode", "false", ...). */
  public static void start(String... jad) throws Exception {
    File props = File.createTempFile("game", ".jad");
    props.deleteOnExit();
    FileWriter out = new FileWriter(props);
    // Arguments come in key/value pairs; an odd last key is dropped.
    for (int i = 0; i + 1 < jad.length; i += 2)
      out.write(jad[i] + ": " + jad[i + 1] + "\n");
    out.close();
    // Messages that contain this prefix carry a URL the MIDlet asked to open; the text after the
    // first prefix is kept.
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable t) {
        String prefix = "following URL: ";
        if (text != null && text.indexOf(prefix) >= 0)
          synchronized (urls) { urls.add(text.substring(text.indexOf(prefix) + prefix.length())); }
      }
    });
    // With the system class loader the MIDlet shares its classes with the test, so statics such as
    // StageScreen.screenId can be read directly; "memory" keeps the record store inside this JVM.
    Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
        "--rms", "memory", "--propertiesjad", props.getAbsolutePath(), "PlatformMIDlet"});
    // screenId stays negative until the first screen is shown.
    waitFor("the first screen", () -> StageScreen.screenId >= 0);
  }

  /** From the start, takes the first choice on each screen (52, 5, 11, 0, 1) up to the main menu. */
  public static void toMenu() {
    long end = System.currentTimeMillis() + 30000;
    // Other screens, such as loading, are waited out rather than pressed; after 30 s, screen(6)
    // fails with a timeout.
    for (int id; (id = StageScreen.screenId) != 6 && System.currentTimeMillis() < end; )
      if (id == 52 || id == 5 || id == 11 || id == 0 || id == 1)
        press(SEL);
      else
        sleep(50);
    screen(6);
  }

  /**
   * The phone ends the game and starts it again, with the same record store, from classes loaded
   * anew (fresh statics). Returns the new StageScreen class.
   */
  public static Class<?> restart() throws Exception {
    // Names without a dot (the game's classes) are defined again here, so their statics start
    // fresh; dotted names go to the parent, so platform and emulator types stay shared.
    ClassLoader fresh = new ClassLoader(Phone.class.getClassLoader()) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.indexOf('.') >= 0)
          return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
          // Defining the same name twice in one loader throws LinkageError.
          Class<?> c = findLoadedClass(name);
          if (c != null)
            return c;
          try {
            // Paths.get needs a file URI, so this expects the classes as files on disk.
            byte[] b = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(getResource(name + ".class").toURI()));
            return defineClass(name, b, 0, b.length);
          } catch (Exception e) {
            throw new ClassNotFoundException(name, e);
          }
        }
      }
    };
    // startMidlet is private in Common; the running emulator and its MIDlet access are reused.
    java.lang.reflect.Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
    start.setAccessible(true);
    start.invoke(MIDletBridge.getMicroEmulator(), fresh.loadClass("PlatformMIDlet"), MIDletBridge.getMIDletAccess());
    // Callers must use this class through reflection; the test's own StageScreen still refers to
    // the old one.
    return fresh.loadClass("StageScreen");
  }

  /** Holds a key down across a few frames, then lets it go. */
  public static void press(int keyCode) {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(keyCode);
    // Held across several frames so the game loop sees the key down; the pause after release lets
    // it see the release before the next key.
    sleep(160);
    display.keyReleased(keyCode);
    sleep(120);
  }

  /** Presses each key in turn. */
  public static void keys(int... keyCodes) {
    for (int k : keyCodes)
      press(k);
  }

  /** Holds a key for the given time (walking). */
  public static void hold(int keyCode, int millis) {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(keyCode);
    sleep(millis);
    display.keyReleased(keyCode);
    sleep(120);
  }

  /** Holds a key for one step and waits until the unit under control stands on (col, row). */
  public static void step(int keyCode, int col, int row) {
    // 100 ms starts one step. The wait requires the unit to be centred (sub-position 8,8) on the
    // target tile, and the extra 150 ms lets it settle.
    hold(keyCode, 100);
    Unit u = ActorRegistry.focus;
    waitFor("the hero at " + col + "," + row, () -> u.col == col && u.row == row && u.subCol == 8 && u.subRow == 8);
    sleep(150);
  }

  /** Keys in the secret code on the main menu. */
  public static void secretCode() {
    // ASCII codes of * # 3 6 6 7 2 8 7 #.
    keys(STAR, POUND, 51, 54, 54, 55, 50, 56, 55, POUND);
  }

  /** Full version (the test's own DemoMode=false), secret code on, new game: level 1 in play. */
  public static void playWithCode() throws Exception {
    start("DemoMode", "false");
    toMenu();
    secretCode();
    press(SEL);
    screen(21);
  }

  /** Walks the hero up to the given number of tiles in play, one tile per step; stops off play (21). */
  public static void walk(int keyCode, int tiles) {
    // Stops early once play ends, for example when an exit loads the next floor.
    for (int i = 0; i < tiles && StageScreen.screenId == 21; i++) {
      Unit h = ActorRegistry.focus;
      int col = h.col, row = h.row;
      hold(keyCode, 130);
      // && binds tighter than ||: done when play ended, or when the hero moved to another tile and
      // stands centred.
      waitFor("a step", () -> StageScreen.screenId != 21 || (h.col != col || h.row != row) && h.subCol == 8 && h.subRow == 8);
    }
  }

  /** The phone hides the app (a call comes in), then shows it again. */
  public static void interrupt() throws Exception {
    MIDletAccess access = MIDletBridge.getMIDletAccess();
    // The same pause/start pair the platform sends around an incoming call.
    access.pauseApp();
    sleep(300);
    access.startApp();
    sleep(300);
  }

  /**
   * Unlike Supplier, a check may throw; waitFor treats a throw as not yet.
   */
  public interface Check { boolean ok() throws Exception; }

  /** Waits up to 20 s for the check to hold; fails with the given description. */
  public static void waitFor(String what, Check check) {
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      try {
        if (check.ok())
          return;
      } catch (Exception stillLoading) {
        // fields are filled while the game loads
      }
      // The check runs before the deadline test, so one that holds exactly at the deadline still
      // passes.
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what + " (screen " + StageScreen.screenId + ")");
      sleep(50);
    }
  }

  /** Waits until the game shows the screen and has drawn it for a few frames. */
  public static void screen(int id) {
    waitFor("screen " + id, () -> StageScreen.screenId == id);
    // Lets a few frames be drawn before keys are pressed or pixels are read.
    sleep(300);
  }

  public static void sleep(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag instead of losing it.
      Thread.currentThread().interrupt();
    }
  }
}
