/*
 * Draws text either with the device default font (metric index 100) or with bitmap fonts (index
 * 101 and up, glyph set index - 101). loadFonts reads glyph set 0 from the /fontB resource and
 * must run before any bitmap measuring or drawing. Each set holds several sheet images;
 * findGlyphIndex maps a character to a sheet and glyph and records the sheet in currentSheet,
 * which getGlyphOffsets and the drawing code then read, so the lookup and the offset reads sit
 * under one lock. drawGlyphs paints each glyph by clipping to its column of the sheet, while
 * measureWidth and wrapText split long text into lines.
 */
package app;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {

  private static Font defaultFont = Font.getDefaultFont();

  private static Image[][] glyphImages;

  /**
   * Per set and sheet, cumulative x offsets: glyph g spans offsets[g] to offsets[g + 1].
   */
  private static int[][][] glyphOffsets;

  private static int[][] glyphYOffsets;

  /**
   * Per set and sheet, either a two-character range, a range plus one extra character, or a plain
   * list of characters; see findGlyphIndex.
   */
  private static String[][] glyphChars;

  /**
   * Sheet of the last successful lookup; valid only right after findGlyphIndex.
   */
  private static int currentSheet = 0;

  private static Object lock = new Object();

  private static int[] lineHeights;

  /**
   * Assumed pixels per character when a word has to be cut: each piece holds width / 6 characters.
   */
  private static int segmentSize = 6;

  public static void loadFonts() {
    try {
      if (glyphImages == null) {
        lineHeights = new int[3];
        glyphYOffsets = new int[3][];
        glyphImages = new Image[3][];
        glyphOffsets = new int[3][][];
        glyphChars = new String[3][];

        // Stream layout: line height, sheet count, then per sheet a width count and its widths,
        // then all character strings, y offsets, image byte lengths and image bytes, each group in
        // sheet order.
        DataInputStream din = new DataInputStream(Midlet.instance.getClass().getResourceAsStream("/fontB"));
        try {
          int count, i, j, k;
          lineHeights[0] = din.readByte();
          count = din.readByte();
          glyphImages[0] = new Image[count];
          glyphOffsets[0] = new int[count][];
          glyphChars[0] = new String[count];
          glyphYOffsets[0] = new int[count];

          for (i = 0; i < count; i++) {
            int nsize = din.readByte();
            glyphOffsets[0][i] = new int[nsize + 1];
            int oldVal;
            for (j = 1; j <= nsize; j++) {
              oldVal = din.readByte();
              glyphOffsets[0][i][j] = oldVal;
            }

            // widths are turned into cumulative offsets
            for (j = 1; j <= nsize; j++) {
              // Example: widths 3, 5, 4 become offsets 0, 3, 8, 12.
              glyphOffsets[0][i][j] = glyphOffsets[0][i][j - 1] + glyphOffsets[0][i][j];
            }
          }
          for (i = 0; i < count; i++) {
            String chars = din.readUTF();
            glyphChars[0][i] = chars;
          }
          for (i = 0; i < count; i++) {
            int yo = din.readByte();
            glyphYOffsets[0][i] = yo;
          }
          int[] sizes = new int[count];
          for (i = 0; i < count; i++) {
            int len = din.readInt();
            sizes[i] = len;
          }
          for (i = 0; i < count; i++) {
            glyphImages[0][i] = readImage(din, sizes[i]);
          }

          din.close();
        } catch (Exception e) {}

        System.gc();
      }

      return;
    } catch (Exception e) {
      return;
    }
  }

  private static Image readImage(DataInputStream in, int size) {
    byte[] data = new byte[size];
    try {
      in.readFully(data);
    } catch (Exception e) {}
    // Ten bytes or fewer yield no image for that sheet.
    if (size > 10) {
      return Image.createImage(data, 0, size);
    }
    return null;
  }

  public static int getMetric(int metricsIndex) {
    if (metricsIndex == 100) {
      return defaultFont.getHeight();
    }
    // Index 101 reads set 0.
    return lineHeights[metricsIndex - 101];
  }

  private static int measureWidth(String str, int metricsIndex) {
    if (metricsIndex == 100)
      return defaultFont.stringWidth(str);
    int set = metricsIndex - 101;
    int res = 0;
    int spcnt = 0;
    for (int i = 0; i < str.length(); i++) {
      int id;
      synchronized (lock) {
        if ((id = findGlyphIndex(str.charAt(i), set)) == -1) {
          spcnt++;
        } else {
          try {
            res += getGlyphOffsets(set)[id + 1] - getGlyphOffsets(set)[id];
          }
          catch (Exception e) {}
        }

      }
    }
    // Characters with no glyph count 4 pixels, and one pixel separates each pair. Example: glyphs
    // 3 and 5 wide with one unknown character between give 8 + 4 + 2 = 14; an empty string gives
    // -1.
    res += (spcnt << 2) + str.length() - 1;
    return res;
  }

  public static int drawLines(Graphics g, String[] str, int x, int y, int anchor, int metricsIndex) {
    int tmp = 0;
    for (int i = 0; i < str.length; i++) {
      // Line i is drawn i line heights below y.
      tmp = y + i * getMetric(metricsIndex);
      drawGlyphs(g, str[i], x, tmp, anchor, metricsIndex);
    }
    return 0;
  }

  /**
   * Always uses glyph set 101, whatever metricsIndex is given.
   */
  public static int drawWrapped(Graphics g, String str, int x, int y, int width, int anchor, int metricsIndex) {
    // Text that fits is drawn as one line; otherwise it is wrapped to the width first.
    if (measureWidth(str, 101) <= width) {
      drawGlyphs(g, str, x, y, anchor, 101);
      return 0;
    }
    drawLines(g, wrapText(str, width, 101), x, y, anchor, 101);

    return 0;
  }

  public static String[] wrapText(String str, int width, int metricsIndex) {
    int maxString = 0;
    // number of characters cut off when a single word is too wide
    int segment = width / segmentSize;

    str = str.trim();
    Vector strVector = new Vector();
    int prev = 0;
    // Words split at spaces; at a '\r' the word also keeps the following character, so it carries
    // its two-character line break.
    for (int i = 0; i < str.length(); i++) {
      if (str.charAt(i) == ' ') {
        strVector.addElement(str.substring(prev, i));
        prev = i + 1;
      }
      if (str.charAt(i) == '\r') {
        strVector.addElement(str.substring(prev, i + 2));
        prev = i + 2;
      }
    }
    strVector.addElement(str.substring(prev, str.length()));
    String[] strArr = new String[strVector.size()];
    strVector.copyInto(strArr);
    Vector dest = new Vector();

    // The first word is handled on its own: if wider than the limit it is cut into pieces of width
    // / 6 characters, ending a piece early at a line break.
    String buf = strArr[maxString];
    int j;
    int auxWidth = measureWidth(buf, metricsIndex);
    int stringPos = 0;

    // A single word that already fits is the whole result.
    if (strArr.length == 1 && auxWidth <= width) {
      dest.addElement(strArr[maxString]);
    }

    while (auxWidth > width) {
      int cut = Math.min(stringPos + segment, strArr[maxString].length());
      String tmpString = strArr[maxString].substring(stringPos, cut);

      if (tmpString.indexOf("\r\n") != -1) {
        dest.addElement(strArr[maxString].substring(stringPos, strArr[maxString].indexOf("\r\n", stringPos)));
        buf = strArr[maxString].substring(strArr[maxString].indexOf("\r\n", stringPos));
        stringPos += buf.indexOf("\r\n");
      } else {
        dest.addElement(tmpString);
        buf = strArr[maxString].substring(cut);
        stringPos += segment;
      }

      auxWidth = measureWidth(buf, metricsIndex);
      if (strArr.length == 1 && auxWidth <= width) {
        dest.addElement(buf);
      }
    }

    // Greedy packing: a word joins the current line after a space if the sum plus one pixel fits
    // and the word holds no line break; otherwise the line is flushed and an overlong word is cut
    // into pieces.
    for (j = 1; j < strArr.length; j++) {
      if (auxWidth + measureWidth(strArr[j], metricsIndex) + 1 <= width && strArr[j].indexOf("\r\n") < 0) {
        buf = buf + " " + strArr[j];
        auxWidth = measureWidth(buf, metricsIndex);
      } else {
        dest.addElement(buf);
        stringPos = 0;
        buf = strArr[j];
        auxWidth = measureWidth(buf, metricsIndex);
        while (auxWidth > width) {
          int cut = Math.min(stringPos + segment, strArr[j].length());
          dest.addElement(strArr[j].substring(stringPos, cut));
          buf = strArr[j].substring(cut);
          stringPos += segment;
          auxWidth = measureWidth(buf, metricsIndex);
        }
      }
      // The final line is flushed after the last word.
      if (j == strArr.length - 1) {
        dest.addElement(buf);
      }
    }
    strArr = new String[dest.size()];
    dest.copyInto(strArr);
    return strArr;
  }

  public static void drawText(Graphics g, String str, int x, int y, int anchor) {
    drawGlyphs(g, str, x, y, anchor, 101);
  }

  private static void drawGlyphs(Graphics g, String str, int x, int y, int anchor, int metricsIndex) {
    if (metricsIndex == 100) {
      // drawString does not accept VCENTER, so HCENTER|VCENTER becomes HCENTER|TOP.
      // The default font is drawn white and the caller's colour is restored.
      if (anchor == (Graphics.HCENTER | Graphics.VCENTER)) {
        anchor = Graphics.HCENTER | Graphics.TOP;
      }
      int auxColor = g.getColor();
      // 16777215 is 0xFFFFFF.
      g.setColor(16777215);
      g.drawString(str, x, y, anchor);
      g.setColor(auxColor);
      return;
    }
    int set = metricsIndex - 101;
    int cheight = lineHeights[set];
    int currentClipHeight = g.getClipHeight();
    int currentClipWidth = g.getClipWidth();
    int currentClipX = g.getClipX();
    int currentClipY = g.getClipY();
    // Centring moves x back by half the text width and y by half the line height.
    if (anchor == (Graphics.HCENTER | Graphics.VCENTER)) {
      x -= measureWidth(str, metricsIndex) / 2;
      y -= cheight / 2;
    }
    // Right anchoring shifts left by the full measured width.
    if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
      x -= measureWidth(str, metricsIndex);
    }
    // Starting x kept for the text after a '\r'.
    int orgx = x;
    for (int ini = 0; ini < str.length(); ini++) {
      try {
        int endp, startp, id;
        synchronized (lock) {
          endp = startp = 0;
          // Offsets must be read under the same lock as the lookup, since the lookup switches
          // currentSheet.
          if ((id = findGlyphIndex(str.charAt(ini), set)) != -1) {
            endp = getGlyphOffsets(set)[id + 1];
            startp = getGlyphOffsets(set)[id];
          } else if (str.charAt(ini) == '\r') {
            // the rest of the text continues on the next line
            g.setClip(currentClipX, currentClipY, currentClipWidth, currentClipHeight);
            // The rest is drawn through drawText, so it always uses set 101 with the same anchor.
            drawText(g, str.substring(++ini), orgx, y + getMetric(metricsIndex), anchor);
            return;
          }
        }
        // The clip is the glyph's width at x and one line high, trimmed to the 176 by 208 area; a
        // glyph starting past the right or bottom edge is not drawn.
        int clipX = x;
        int clipY = y + glyphYOffsets[set][currentSheet];
        int clipWidth = endp - startp;
        int clipHeight = cheight;
        int printClipped = 1;
        if (clipX < 0) {
          clipX = 0;
        }
        if (clipY < 0) {
          clipY = 0;
        }
        if (clipWidth + clipX > 176) {
          if (clipX < 176) {
            clipWidth = 176 - clipX;
          } else {
            printClipped = 0;
          }
        }
        if (clipHeight + clipY > 208) {
          if (clipY < 208) {
            clipHeight = 208 - clipY;
          } else {
            printClipped = 0;
          }
        }
        if (str.charAt(ini) != ' ' && id != -1) {
          g.setClip(clipX, clipY, clipWidth, clipHeight);
          if (printClipped == 1) {
            // Shifting the sheet left by startp lines the glyph's column up with the clip, so only
            // that glyph shows.
            g.drawImage(glyphImages[set][currentSheet], x - startp, y + glyphYOffsets[set][currentSheet], Graphics.TOP | Graphics.LEFT);
          }
          x += endp - startp;
        } else {
          if (str.charAt(ini) == ' ') {
            x += 4;
          }
        }
      } catch (Exception e) {}
    }

    // Restores the caller's clip, which each glyph replaced.
    g.setClip(currentClipX, currentClipY, currentClipWidth, currentClipHeight);
  }

  private static int[] getGlyphOffsets(int set) {
    return glyphOffsets[set][currentSheet];
  }

  /**
   * Returns the glyph index within the matching sheet and sets currentSheet, or -1 when no sheet
   * holds the character. Example: with the sheet string "AZ", 'C' gives 2.
   */
  private static int findGlyphIndex(char c, int set) {
    for (int i = 0; i < glyphOffsets[set].length; i++) {
      if (glyphChars[set][i].length() == 2) {
        if (glyphChars[set][i].charAt(0) <= c && c <= glyphChars[set][i].charAt(1)) {
          currentSheet = i;
          return c - glyphChars[set][i].charAt(0);
        }
      } else if (glyphChars[set][i].length() == 3) {
        if (glyphChars[set][i].charAt(0) <= c && c <= glyphChars[set][i].charAt(1)) {
          currentSheet = i;
          return c - glyphChars[set][i].charAt(0);
        }  if (glyphChars[set][i].charAt(2) == c) {
          currentSheet = i;
          // The extra third character maps to the sheet's last glyph, since the offsets hold one
          // entry more than there are glyphs.
          return glyphOffsets[set][i].length - 2;
        }
      } else if (glyphChars[set][i].indexOf(c) != -1) {
        currentSheet = i;
        return glyphChars[set][i].indexOf(c);
      }
    }
    return -1;
  }
}
