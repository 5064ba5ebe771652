import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Static platform services: the canvas and its back buffer, images, sounds, records, vibration,
 * URLs and exit. Usable before any canvas exists (sizes then default to 240 x 320).
 */
public final class Device {

  /** The full-screen canvas, set by PlatformMIDlet.startApp. */
  public static javax.microedition.lcdui.Canvas canvas;
  /** The frame being drawn; the canvas shows it on serviceFrame. */
  static javax.microedition.lcdui.Image buffer;
  private static Graphics graphics;

  public static int getWidth() {
    // Before a canvas exists, the size is 240 x 320.
    return canvas == null ? 240 : canvas.getWidth();
  }

  public static int getHeight() {
    return canvas == null ? 320 : canvas.getHeight();
  }

  public static String getPlatformName() {
    String name = System.getProperty("microedition.platform");
    return name == null || name.length() == 0 ? "J2ME" : name;
  }

  /** Graphics of the back buffer (made again when the canvas size changes), clip full, colour black. */
  public static Graphics getGraphics() {
    int w = getWidth();
    int h = getHeight();
    // A new buffer gets a new Graphics; one kept from an earlier call still draws to the old
    // image.
    if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
      buffer = javax.microedition.lcdui.Image.createImage(w, h);
      graphics = new Graphics(buffer.getGraphics());
    }
    // The clip and colour are reset on every call, so each frame starts with a full clip and
    // black.
    graphics.g.setClip(0, 0, w, h);
    graphics.g.setColor(0);
    return graphics;
  }

  /** Puts the back buffer on screen. */
  public static void serviceFrame() {
    if (canvas != null) {
      canvas.repaint();
      // serviceRepaints waits for the paint to end, so the buffer is on screen before the next
      // frame draws into it.
      canvas.serviceRepaints();
    }
  }

  /** A PNG resource, or null; flags is unused (always 0). */
  public static Frame loadImage(int flags, String path) {
    try {
      // A missing or unreadable image gives null rather than an exception.
      return new Frame(javax.microedition.lcdui.Image.createImage(path));
    } catch (Exception e) {
      return null;
    }
  }

  /** A MIDI clip, or null on any failure; flags is unused (always 0). */
  public static GameObject loadSound(int flags, String path) {
    try {
      InputStream in = Device.class.getResourceAsStream(path);
      if (in == null)
        return null;
      // The player is realized and prefetched up front, so play() can start without loading.
      // Catching Throwable covers errors as well as exceptions.
      Player p = Manager.createPlayer(in, "audio/midi");
      p.realize();
      p.prefetch();
      return new Sound(p);
    } catch (Throwable e) {
      return null;
    }
  }

  /** A sound clip over a MIDP Player; failures are ignored. */
  static final class Sound extends GameObject {
    private final Player player;

    Sound(Player player) {
      this.player = player;
    }

    public void play() {
      try {
        // The clip rewinds, so every play starts from the beginning.
        player.setMediaTime(0);
        player.start();
      } catch (Exception e) {
      }
    }

    public void stop() {
      try {
        player.stop();
      } catch (Exception e) {
      }
    }

    /** 1 = once, -1 = for ever; 0 is ignored. A started player is stopped first. */
    public void setLoopCount(int count) {
      if (count == 0)
        return;
      try {
        // MMAPI forbids setLoopCount on a started player, hence the stop.
        if (player.getState() == Player.STARTED)
          player.stop();
        player.setLoopCount(count);
      } catch (Exception e) {
      }
    }

    /** 0..100. */
    public void setVolume(int level) {
      try {
        // A player without volume control gives null, and the level is then left as it is.
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        if (vc != null)
          vc.setLevel(level);
      } catch (Exception e) {
      }
    }
  }

  /** Stores data[0..len) as record store "rec" + id; errors are ignored. */
  public static void saveRecord(int id, byte[] data, int len) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("rec" + id, true);
      // Each store holds one record. The first record added gets id 1, which later saves
      // overwrite.
      if (rs.getNumRecords() == 0)
        rs.addRecord(data, 0, len);
      else
        rs.setRecord(1, data, 0, len);
    } catch (Exception e) {
    }
    // The store is closed outside the try, so it is also closed after a failed write.
    close(rs);
  }

  /** The record stored by saveRecord, or null when there is none. */
  public static byte[] loadRecord(int id) {
    RecordStore rs = null;
    byte[] data = null;
    try {
      // false keeps a missing store from being created; the exception that follows is caught and
      // null returned.
      rs = RecordStore.openRecordStore("rec" + id, false);
      if (rs.getNumRecords() > 0)
        data = rs.getRecord(1);
    } catch (Exception e) {
    }
    close(rs);
    return data;
  }

  private static void close(RecordStore rs) {
    try {
      if (rs != null)
        rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /** ms 0 stops vibrating. */
  public static void vibrate(int ms) {
    // Negative times, and calls made before the MIDlet exists, do nothing.
    if (PlatformMIDlet.instance != null && ms >= 0)
      javax.microedition.lcdui.Display.getDisplay(PlatformMIDlet.instance).vibrate(ms);
  }

  /** Saves (screen.onExit), stops the loop and ends the MIDlet. */
  public static void exit() {
    if (PlatformMIDlet.instance != null) {
      // The platform runs no destroyApp after notifyDestroyed, so the save has to happen first.
      PlatformMIDlet.instance.shutdown();
      PlatformMIDlet.instance.notifyDestroyed();
    }
  }

  /** Asks the phone to open the URL; null is ignored. */
  public static void openUrl(String url) throws Exception {
    if (url != null)
      PlatformMIDlet.instance.platformRequest(url);
  }

  /** JAD property DemoMode is "true" or "1". */
  public static boolean isDemo() {
    String v = PlatformMIDlet.instance == null ? null : PlatformMIDlet.instance.getAppProperty("DemoMode");
    // The value is trimmed; "true" matches in any case, "1" only exactly.
    return v != null && (v.trim().equalsIgnoreCase("true") || v.trim().equals("1"));
  }
}
