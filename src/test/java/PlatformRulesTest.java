/*
 * Tests the platform classes without a running MIDlet, and in one test class there are no JVM-wide
 * steps to order. The static block installs a colour J2SE device display so lcdui images can be
 * created. The tests then check DataReader bounds and UTF decoding, Config texts and URLs per
 * language from /lang, Font.wrap on a sheet of uniform glyphs, Sprite frame stepping, SpriteLoader
 * batch loading and release, and a LazyImageLoader pack with a zero-width frame.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Color;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Platform rules: DataReader, Config with /lang, Font.wrap, Sprite and SpriteLoader with /a. */
public class PlatformRulesTest {

  // lcdui images need a device display, not a running MIDlet
  static {
    final J2SEDeviceDisplay d = new J2SEDeviceDisplay(null);
    d.setIsColor(true);
    d.setNumColors(1 << 24);
    d.setNumAlphaLevels(256);
    d.setBackgroundColor(new Color(0));
    d.setForegroundColor(new Color(0));
    // The anonymous device hands back the prepared display, so image creation sees 24-bit colour
    // and 256 alpha levels.
    DeviceFactory.setDevice(new J2SEDevice() {
      public DeviceDisplay getDeviceDisplay() {
        return d;
      }
    });
  }

  @Test
  public void readerEndsAtItsLengthAndDecodesModifiedUtf() throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(b);
    // writeUTF uses modified UTF-8, which writes \0 as two bytes and the euro sign as three, so
    // the reader's multi-byte paths are exercised.
    o.writeUTF("Grüße €\0");
    o.writeShort(-2);
    o.writeInt(0x01020304);
    byte[] d = b.toByteArray();
    DataReader r = new DataReader(d, d.length);
    assertEquals("Grüße €\0", r.readUTF());
    assertEquals(-2, r.readShort());
    // After the short 4 bytes are still left, so eof is still false and turns true only once the
    // int is read.
    assertFalse(r.eof);
    assertEquals(0x01020304, r.readInt());
    assertTrue(r.eof);
    // Seeking back to the last byte clears eof again.
    r.seek(d.length - 1);
    assertFalse(r.eof);
    // r has a single byte left, and the second reader is limited to 2 bytes although the array is
    // longer. Both readInt calls must throw, so the limit is the length argument, not the array
    // size.
    DataReader[] past = {r, new DataReader(d, 2)};
    for (DataReader p : past)
      try {
        p.readInt();
        fail("read past the end");
      } catch (RuntimeException e) {
      }
  }

  @Test
  public void langGivesLanguagesUrlsAndEachLanguagesDemoText() {
    Config.load();
    assertArrayEquals(new String[] {"EN", "DE"}, Config.languages);
    assertTrue(Config.demo);
    assertEquals("http://localhost/games", Config.gamesUrl);
    assertEquals("http://localhost/extra", Config.extraUrl);
    Config.setLanguage(1);
    assertTrue(Config.demoMessage, Config.demoMessage.startsWith("Die Demo"));
    assertEquals("http://localhost/buy", Config.buyUrl);
    Config.setLanguage(0);
    assertTrue(Config.demoMessage, Config.demoMessage.startsWith("The demo"));
  }

  @Test
  public void wrapBreaksAtSpacesNewlinesAndInsideLongWords() {
    int[] px = new int[64 * 56];
    java.util.Arrays.fill(px, 0xFF000000);
    Font f = new Font();
    // The sheet is 64 x 56 of opaque black. With 4 px glyphs a width of 12 fits three, so
    // "abcdefg" breaks into abc, def and g.
    f.load(0, 0, ResourceLoader.createRgbImage(px, 64, 56)); // every glyph 4 px wide
    String[][] cases = {{"ab cd", "ab|cd"}, {"abc def", "abc|def"}, {"abcdefg", "abc|def|g"}, {"ab\ncd", "ab|cd"}};
    for (String[] c : cases)
      assertEquals(c[1], String.join("|", f.wrap(c[0], 12)));
    assertEquals(0, f.wrap(null, 12).length);
  }

  @Test
  public void oneShotStopsOnItsLastFrameAndLoopsWrapBothWays() {
    SpriteLoader sl = new SpriteLoader("a");
    sl.open();
    Sprite once = sl.newSprite(16, false), loop = sl.request(16); // frames 2, 2, 6, 6
    for (int i = 0; i < 4; i++) {
      assertFalse(once.finished);
      once.nextFrame();
      loop.nextFrame();
    }
    assertTrue(once.finished);
    assertEquals(6, once.frameIndex);
    // getFrame is the position in the four-step sequence. The loop wraps from 3 to 0 after four
    // steps and, played backward from 0, wraps to 3. frameIndex on the one-shot holds the frame
    // number of its last step, 6.
    assertEquals(0, loop.getFrame());
    once.setFrame(0);
    assertFalse(once.finished);
    // With animation off, nextFrame leaves the frame at 0.
    once.setAnimated(false);
    once.nextFrame();
    assertEquals(0, once.getFrame());
    loop.playBackward();
    loop.nextFrame();
    assertEquals(3, loop.getFrame());
  }

  private static int batches(SpriteLoader sl) {
    sl.prepare();
    int n = 1;
    // The cap of 9 calls ends a loader that never reports done instead of hanging the test.
    while (!sl.loadBatch() && n < 9)
      n++;
    return n;
  }

  @Test
  public void releaseDropsImagesAndKeepsTables() {
    SpriteLoader sl = new SpriteLoader("a");
    sl.open();
    Sprite s = sl.request(6); // frames 2, 3, 2, 3: images 2 and 3
    int a = sl.frameImage[2], b = sl.frameImage[3];
    sl.setBatchSize(2);
    assertEquals("two images over two calls", 2, batches(sl));
    assertNotNull(sl.images.frames[b]);
    // release drops the loaded images but keeps the frame tables. The bounds still match, and a
    // second prepare and load cycle brings image a back.
    sl.release();
    assertNull(sl.images.frames[a]);
    assertArrayEquals(s.getBounds(), sl.request(6).getBounds());
    assertEquals(2, batches(sl));
    assertNotNull(sl.images.frames[a]);
  }

  @Test
  public void zeroWidthFrameOfADynamicPackCountsAsDone() {
    LazyImageLoader l = new LazyImageLoader("zeroi", "zerop", "zerod");
    l.load();
    l.markPending(0);
    l.markPending(1);
    // Frame 0 has zero width, so it stays null yet still counts toward isDone.
    assertTrue(l.isDone());
    assertNull(l.frames[0]);
    assertNotNull(l.frames[1]);
  }
}
