/**
 * A sprite archive ("/a", "/t1a") over an image set (LazyImageLoader). Archive, big-endian:
 * s16 F; F x {s16 image (-1 = none); s16 left, top, right, bottom}; s16 A; A x {s16 n; n x s16 frame}.
 * Getters queue the images of the id's frames; prepare() marks the queued images for the next
 * batch, which loadBatch() decodes one slice at a time. Every getter returns a new Sprite.
 */
public final class SpriteLoader {

  /** Per loader options; format is the image set's colour mode (1 = green night vision). */
  public static final class Settings {
    public int format;
  }

  public Settings settings = new Settings();

  /** Per frame {left, top, right, bottom} relative to the sprite origin. */
  public short[][] frames;
  /** Per sprite id: the union of its frames' bounds. */
  public short[][] frameRects;

  final LazyImageLoader images;
  /** Per frame: index into images.frames, -1 = empty. */
  short[] frameImage;
  /** Per sprite id: frame numbers in play order. */
  short[][] sequences;

  private final String name;
  private boolean[] queued;

  /** Uses the image set named like the archive less its last letter + "i", "p", "d". */
  public SpriteLoader(String name) {
    // For example, "t1a" uses the images "t1i", "t1p" and "t1d".
    this(name, new LazyImageLoader(name.substring(0, name.length() - 1) + "i",
        name.substring(0, name.length() - 1) + "p", name.substring(0, name.length() - 1) + "d"));
  }

  public SpriteLoader(String name, LazyImageLoader images) {
    this.name = name;
    this.images = images;
  }

  /** Reads the archive tables and the image set's descriptor. */
  public void open() {
    DataReader in = ResourceLoader.open("/" + name);
    if (in == null)
      throw new RuntimeException("missing /" + name);
    int count = in.readShort();
    frames = new short[count][];
    frameImage = new short[count];
    for (int f = 0; f < count; f++) {
      frameImage[f] = in.readShort();
      // Array initializers evaluate left to right, so the four reads follow file order.
      frames[f] = new short[] {in.readShort(), in.readShort(), in.readShort(), in.readShort()};
    }
    count = in.readShort();
    sequences = new short[count][];
    frameRects = new short[count][];
    for (int id = 0; id < count; id++) {
      short[] seq = sequences[id] = new short[in.readShort()];
      short[] r = frameRects[id] = new short[4];
      for (int k = 0; k < seq.length; k++) {
        // Stores the frame number in seq[k] and looks up its bounds in one step.
        short[] b = frames[seq[k] = in.readShort()];
        // k == 0 seeds the union with the first frame. An empty sequence keeps {0, 0, 0, 0}.
        if (k == 0 || b[0] < r[0]) r[0] = b[0];
        if (k == 0 || b[1] < r[1]) r[1] = b[1];
        if (k == 0 || b[2] > r[2]) r[2] = b[2];
        if (k == 0 || b[3] > r[3]) r[3] = b[3];
      }
    }
    in.close();
    images.load();
    // Sized after images.load because it follows the image count. No image set gives length 0, so
    // make() queues nothing.
    queued = new boolean[images.frames == null ? 0 : images.frames.length];
  }

  private Sprite make(int id, boolean loop) {
    short[] seq = sequences[id];
    for (int k = 0; k < seq.length; k++) {
      int img = frameImage[seq[k]];
      // Frames with no image (-1) or an index past the set queue nothing.
      if (img >= 0 && img < queued.length)
        queued[img] = true;
    }
    return new Sprite(this, id, loop);
  }

  /** A looping sprite; its images load with the next batch. */
  public Sprite request(int id) {
    return make(id, true);
  }

  public Sprite newSprite(int id, boolean loop) {
    return make(id, loop);
  }

  public Sprite getSprite(int id) {
    return make(id, true);
  }

  public Sprite getSprite(int id, boolean loop) {
    return make(id, loop);
  }

  public Sprite getAnimation(int id, boolean loop) {
    return make(id, loop);
  }

  /** A batch is spread over n loadBatch calls. */
  public void setBatchSize(int n) {
    // Values below 1 become 1.
    images.callsPerBatch = Math.max(1, n);
  }

  /** Applies settings.format and marks every queued image for the next batch. */
  public void prepare() {
    // Applied on every prepare, so a changed settings.format takes effect with the next batch.
    images.colorMode = settings.format;
    for (int i = 0; i < queued.length; i++)
      if (queued[i]) {
        images.markPending(i);
        // Cleared once marked, so the next prepare marks only images requested since.
        queued[i] = false;
      }
  }

  /** Decodes one slice; true once the batch is complete. */
  public boolean loadBatch() {
    return images.isDone();
  }

  /** Drops the decoded images; the tables stay, so sprites show again once reloaded. */
  public void release() {
    if (images.frames != null)
      images.reset();
  }
}
