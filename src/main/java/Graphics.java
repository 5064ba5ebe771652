/**
 * Drawing onto a screen buffer or image (wraps an lcdui Graphics). Anchor 0 means TOP|LEFT;
 * transforms are MIDP's (1 mirror+rot180, 2 mirror, 3 rot180). A null Frame draws nothing.
 */
public final class Graphics {

  final javax.microedition.lcdui.Graphics g;

  public Graphics(javax.microedition.lcdui.Graphics g) {
    this.g = g;
  }

  public void setColor(int rgb) {
    g.setColor(rgb);
  }

  public void fillRect(int x, int y, int w, int h) {
    g.fillRect(x, y, w, h);
  }

  public void drawRect(int x, int y, int w, int h) {
    g.drawRect(x, y, w, h);
  }

  public void drawLine(int x1, int y1, int x2, int y2) {
    g.drawLine(x1, y1, x2, y2);
  }

  public void setClip(int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  public void drawImage(Frame f, int x, int y, int anchor) {
    if (f != null)
      g.drawImage(f.image, x, y, anchor == 0 ? 20 : anchor);
  }

  public void drawFrame(Frame f, int x, int y, int anchor) {
    drawImage(f, x, y, anchor);
  }

  public void drawRegion(Frame f, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
    if (f != null)
      g.drawRegion(f.image, sx, sy, w, h, transform, x, y, anchor == 0 ? 20 : anchor);
  }
}
