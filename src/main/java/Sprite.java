/**
 * One animated sprite of a SpriteLoader id: its own position in the id's frame sequence. Looping
 * sprites wrap; a one-shot sets finished when it steps past its end and stays on the end frame.
 */
public final class Sprite {

  public int id;
  /** The current frame: index into the loader's frames. */
  public int frameIndex;
  public boolean finished;

  private final SpriteLoader loader;
  private final short[] sequence;
  private final boolean loop;
  private int position;
  private int step = 1;
  private boolean running = true;
  private boolean animated = true;

  Sprite(SpriteLoader loader, int id, boolean loop) {
    this.loader = loader;
    this.id = id;
    this.loop = loop;
    // Shares the loader's array, so every Sprite of one id reads the same sequence.
    sequence = loader.sequences[id];
    setFrame(0);
  }

  /** Draws the current frame at origin (x, y); flip 1 mirrors it about x. Nothing until loaded. */
  public void draw(Graphics g, int x, int y, int flip) {
    // An id with no frames draws nothing.
    if (sequence.length == 0)
      return;
    int img = loader.frameImage[frameIndex];
    Frame[] images = loader.images.frames;
    // Images not yet decoded are skipped, so sprites can be drawn before their batch finishes.
    if (img < 0 || images == null || images[img] == null)
      return;
    Frame f = images[img];
    short[] r = loader.frames[frameIndex];
    if (flip == 1)
      g.drawRegion(f, 0, 0, f.getWidth(), f.getHeight(), 2, x - r[0] - f.getWidth(), y + r[1], 20);
    else
      g.drawFrame(f, x + r[0], y + r[1], 20);
  }

  /** One step in the play direction, unless stopped or not animated. */
  public void nextFrame() {
    if (!running || !animated || sequence.length == 0)
      return;
    int next = position + step;
    if (next < 0 || next >= sequence.length) {
      // A one-shot keeps its last position, so the end frame stays shown while finished is true.
      if (!loop) {
        finished = true;
        return;
      }
      // Looping backward wraps to the last frame, forward to the first.
      next = next < 0 ? sequence.length - 1 : 0;
    }
    position = next;
    frameIndex = sequence[next];
  }

  /** Goes to position n of the sequence (clamped) and clears finished. */
  public void setFrame(int n) {
    if (n >= sequence.length)
      n = sequence.length - 1;
    if (n < 0)
      n = 0;
    position = n;
    // With no frames, frameIndex is 0, but draw returns before using it.
    frameIndex = sequence.length == 0 ? 0 : sequence[n];
    finished = false;
  }

  public int getFrame() {
    return position;
  }

  public int getFrameCount() {
    return sequence.length;
  }

  /** Runs again from position n. */
  public void play(int n) {
    running = true;
    setFrame(n);
  }

  public void playForward() {
    setDirection(0);
  }

  public void playBackward() {
    setDirection(1);
  }

  /** 0 = forward, else backward; runs again and clears finished. */
  public void setDirection(int d) {
    step = d == 0 ? 1 : -1;
    running = true;
    // The direction survives later setFrame and play calls.
    finished = false;
  }

  public void restart() {
    running = true;
    finished = false;
  }

  public void stop() {
    running = false;
  }

  /** false stops nextFrame (default true). */
  public void setAnimated(boolean on) {
    animated = on;
  }

  /** {left, top, right, bottom} of the whole id. */
  public short[] getBounds() {
    return loader.frameRects[id];
  }
}
