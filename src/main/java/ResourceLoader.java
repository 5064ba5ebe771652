import java.io.InputStream;

/**
 * Opens resources and makes images. Missing resources give null, never a checked exception.
 */
public final class ResourceLoader {

  /** The whole resource in a DataReader, or null when it is missing or unreadable. */
  public static DataReader open(String path) {
    InputStream in = ResourceLoader.class.getResourceAsStream(path);
    if (in == null)
      return null;
    try {
      byte[] buf = new byte[4096];
      int len = 0;
      int n;
      // read returns -1 at the end. The buffer doubles whenever full, so every read is asked for
      // at least one byte.
      while ((n = in.read(buf, len, buf.length - len)) >= 0) {
        len += n;
        if (len == buf.length) {
          // For example, a 5000-byte resource grows the buffer from 4096 to 8192.
          byte[] bigger = new byte[buf.length * 2];
          System.arraycopy(buf, 0, bigger, 0, len);
          buf = bigger;
        }
      }
      // The buffer may be longer than the data; len marks where the data ends.
      return new DataReader(buf, len);
    } catch (Exception e) {
      // A read error gives null, the same as a missing resource.
      return null;
    } finally {
      try {
        in.close();
      } catch (Exception e) {
      }
    }
  }

  /** A mutable (drawable) image. */
  public static Frame createFrame(int w, int h) {
    return new Frame(javax.microedition.lcdui.Image.createImage(w, h));
  }

  /** Decodes PNG bytes; flags is unused (always 0). */
  public static Frame createImage(int flags, byte[] data, int off, int len) {
    return new Frame(javax.microedition.lcdui.Image.createImage(data, off, len));
  }

  /** An image from ARGB pixels, alpha kept. */
  public static Frame createRgbImage(int[] argb, int w, int h) {
    return new Frame(javax.microedition.lcdui.Image.createRGBImage(argb, w, h, true));
  }
}
