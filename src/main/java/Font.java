import java.util.Vector;

/**
 * Bitmap font from a glyph sheet: characters 32..255 (ISO-8859-1) in 16 columns x 14 rows of equal
 * cells, white glyphs on transparent. A glyph's advance is its rightmost opaque column + 1 (space and
 * empty cells: half a cell). Other characters are drawn as '?'. Null text draws nothing.
 */
public final class Font {

  /** Row pitch: cell height + the line gap given to load. */
  public int lineHeight;

  private Frame sheet;
  private int cellW;
  private int cellH;
  private int spacing;
  private int[] widths;

  public Font() {
  }

  /** Reads the glyph widths from the sheet; id is unused. A null sheet gives a font that draws nothing. */
  public void load(int id, int lineGap, Frame sheet) {
    this.sheet = sheet;
    lineHeight = lineGap;
    widths = null;
    if (sheet == null)
      return;
    // Sheet sizes not divisible by 16 or 14 leave the leftover right and bottom pixels unused.
    cellW = sheet.getWidth() / 16;
    cellH = sheet.getHeight() / 14;
    lineHeight = cellH + lineGap;
    // Glyph c covers character c + 32 and sits in sheet column c & 15, row c >> 4.
    widths = new int[224];
    int[] cell = new int[cellW * cellH];
    for (int c = 0; c < 224; c++) {
      sheet.image.getRGB(cell, 0, cellW, (c & 15) * cellW, (c >> 4) * cellH, cellW, cellH);
      // A cell with no opaque pixel keeps this half-cell advance.
      widths[c] = cellW / 2;
      // Scanning from the right, the first column with any non-zero alpha fixes the advance.
      // Opaque at x 5 gives width 6.
      scan:
      for (int x = cellW - 1; x >= 0; x--)
        for (int y = 0; y < cellH; y++)
          if ((cell[y * cellW + x] >>> 24) != 0) {
            widths[c] = x + 1;
            break scan;
          }
    }
  }

  /** Extra pixels between glyphs. */
  public void setSpacing(int n) {
    spacing = n;
  }

  public int glyphHeight() {
    return cellH;
  }

  private static int index(char ch) {
    // Index 0 is the space. Anything outside 32..255 maps to the '?' glyph.
    return ch >= 32 && ch <= 255 ? ch - 32 : '?' - 32;
  }

  private int charWidth(char ch) {
    return widths == null ? 0 : widths[index(ch)];
  }

  public int stringWidth(String s) {
    if (s == null || s.length() == 0)
      return 0;
    // Spacing only goes between glyphs: three glyphs of width 5 with spacing 1 give 17.
    int w = spacing * (s.length() - 1);
    for (int i = 0; i < s.length(); i++)
      w += charWidth(s.charAt(i));
    return w;
  }

  /** One line with its top at y: align 1 = left at x, 2 = centred in [x, x + w]; h is not used. */
  public void drawString(Graphics g, String s, int x, int y, int w, int h, int align) {
    if (s == null || widths == null)
      return;
    if (align == 2)
      x += (w - stringWidth(s)) / 2;
    for (int i = 0; i < s.length(); i++) {
      int c = index(s.charAt(i));
      // The space glyph is not drawn but still advances x.
      if (c != 0)
        g.drawRegion(sheet, (c & 15) * cellW, (c >> 4) * cellH, widths[c], cellH, 0, x, y, 20);
      x += widths[c] + spacing;
    }
  }

  /** wrap(s, w), then each line lineHeight below the last, aligned as in drawString. */
  public void drawWrapped(Graphics g, String s, int x, int y, int w, int h, int align) {
    String[] lines = wrap(s, w);
    for (int i = 0; i < lines.length; i++)
      drawString(g, lines[i], x, y + i * lineHeight, w, h, align);
  }

  /**
   * Breaks the text into lines no wider than width: at spaces, at '\n', and inside a word that
   * alone is wider than a line. Null or empty text gives no lines.
   */
  public String[] wrap(String s, int width) {
    Vector lines = new Vector();
    int n = s == null ? 0 : s.length();
    int start = 0;
    while (start < n) {
      int w = 0;
      int space = -1;
      int i = start;
      for (; i < n; i++) {
        char c = s.charAt(i);
        if (c == '\n')
          break;
        // The first glyph of a line carries no spacing.
        int cw = charWidth(c) + (i > start ? spacing : 0);
        // i > start keeps at least one character per line, so the loop always advances, even when
        // width is below one glyph.
        if (w + cw > width && i > start)
          break;
        if (c == ' ')
          space = i;
        w += cw;
      }
      // Broke inside a word after an earlier space: the line ends at that space and the space
      // itself is dropped.
      if (i < n && s.charAt(i) != '\n' && s.charAt(i) != ' ' && space > start) {
        lines.addElement(s.substring(start, space));
        start = space + 1;
      } else {
        lines.addElement(s.substring(start, i));
        // A '\n' or space that ended the line is consumed. A mid-word break starts the next line
        // on the character that did not fit.
        start = i < n && (s.charAt(i) == '\n' || s.charAt(i) == ' ') ? i + 1 : i;
      }
    }
    String[] out = new String[lines.size()];
    lines.copyInto(out);
    return out;
  }

  public int wrappedHeight(String s, int width) {
    return wrap(s, width).length * lineHeight;
  }
}
