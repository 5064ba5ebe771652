/**
 * An image (wraps an lcdui Image).
 */
public final class Frame {

  public final javax.microedition.lcdui.Image image;

  public Frame(javax.microedition.lcdui.Image image) {
    this.image = image;
  }

  public int getWidth() {
    return image.getWidth();
  }

  public int getHeight() {
    return image.getHeight();
  }

  /** Graphics drawing into this image; only for images made by ResourceLoader.createFrame. */
  public Graphics graphics() {
    // lcdui getGraphics throws IllegalStateException on immutable images, such as ones decoded
    // from PNG data.
    return new Graphics(image.getGraphics());
  }
}
