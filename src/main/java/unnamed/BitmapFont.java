/*
 * Loads a bitmap font from a stream and uses it to measure text, draw it and wrap it into lines.
 * The stream holds glyph rectangles, a character table that maps each character to a list of
 * glyphs, and image data; extra recolored sheets can be made from that image. Characters are found
 * by binary search over the character table. Each glyph is drawn by clipping to its rectangle and
 * drawing the whole sheet shifted under the clip. wrap produces [start, end, width] triples for
 * the line-drawing helpers, so the same char array must be passed to wrap and to the drawers.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Added to y for TOP-aligned text; together with bottomPadding it gives the height of one
     * wrapped line.
     */
    public int topPadding;
    /**
     * Signed gap added after each character, so it may be negative.
     */
    public int charSpacing;
    public int bottomPadding;
    public int spaceWidth;
    private int glyphCount;
    private int charCount;
    private int imageIndex;
    /**
     * Per glyph: [0] and [1] are the source position in the sheet, [2] width, [3] height, and [4]
     * and [5] are signed offsets subtracted from the pen position before drawing.
     */
    private short[][] glyphMetrics;
    /**
     * Must be in ascending order for searchChar's binary search; the constructor keeps the order
     * of the stream.
     */
    private char[] charCodes;
    /**
     * Parallel to charCodes: the glyphs drawn for each character, read as unsigned bytes so up to
     * 256 glyphs can be addressed.
     */
    private byte[][] glyphIndexes;
    private Image[] sheets;

    /**
     * Reads the whole stream and closes it. Any exception ends the constructor silently, leaving
     * later fields at their defaults (for example sheets stays null).
     */
    public BitmapFont(DataInputStream stream, int[][] palettes) {
        try {
            // the first byte is not used
            stream.readByte();
            glyphCount = stream.readUnsignedByte();
            glyphMetrics = new short[glyphCount][6];
            for (int n = 0; n < glyphCount; n++) {
                glyphMetrics[n][0] = (short) stream.readUnsignedByte();
                glyphMetrics[n][1] = (short) stream.readUnsignedByte();
                glyphMetrics[n][2] = (short) stream.readUnsignedByte();
                glyphMetrics[n][3] = (short) stream.readUnsignedByte();
                glyphMetrics[n][4] = (short) stream.readByte();
                glyphMetrics[n][5] = (short) stream.readByte();
            }

            topPadding = stream.readUnsignedByte();
            charSpacing = stream.readByte();
            bottomPadding = stream.readUnsignedByte();
            spaceWidth = stream.readUnsignedByte();
            charCount = stream.readUnsignedByte();
            charCodes = new char[charCount];
            glyphIndexes = new byte[charCount][];
            for (int k1 = 0; k1 < charCount; k1++) {
                charCodes[k1] = stream.readChar();
                int glyphLength = stream.readUnsignedByte();
                glyphIndexes[k1] = new byte[glyphLength];
                for (int k2 = 0; k2 < glyphLength; k2++) {
                    glyphIndexes[k1][k2] = (byte) stream.readUnsignedByte();
                }
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] data = new byte[128];
            // Everything after the character table is the sheet image; it is copied in 128-byte
            // chunks until the end of the stream.
            for (int bytesRead = stream.read(data); bytesRead != -1; bytesRead = stream.read(data)) {
                bos.write(data, 0, bytesRead);
            }

            byte[] imageData = bos.toByteArray();


            // Sheet 0 is the unmodified image; sheet k is created after GameUtils.recolorPng has
            // been called on the same byte array with palettes[k-1].
            sheets = new Image[palettes == null ? 1 : palettes.length + 1];
            for (int sheet = 0; sheet < sheets.length; sheet++) {
                if (sheet == 0) {
                    sheets[sheet] = Image.createImage(imageData, 0, imageData.length);
                } else {
                    GameUtils.recolorPng(imageData, palettes[sheet - 1]);
                    sheets[sheet] = Image.createImage(imageData, 0, imageData.length);
                }
            }

            imageIndex = 0;
            bos.close();
            stream.close();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Indexes at or past the sheet count are ignored, and the current sheet stays selected.
     */
    public final void setImageIndex(int index) {
        if (index < sheets.length) {
            imageIndex = index;
        }
    }

    /**
     * Example with every advance 3, charSpacing 1, spaceWidth 2 and wrapWidth 10: for "ab cd" the
     * space pushes the width to 11, which emits [0,1,7] and leaves 3. 'c' and 'd' bring the width
     * to 11, and the last character emits [3,4,10]. Empty text gives an empty array.
     */
    public final short[][] wrap(char[] text, int wrapWidth) {
        Vector lines = new Vector();
        int lineStart = 0;
        int lineEnd = 0;
        int lineWidth = 0;
        // non-zero while the next visible character starts a new line
        int lineStartPending = 1;
        // Index of the first visible character after a space or a forced break; an overflowing
        // word carries over to the next line from here.
        int spacePos = 0;
        int totalWidth = 0;
        // Holds 67 after a visible character, 83 after a space and 78 when the current line must
        // be closed; 48 is only the start value.
        int charType = 48;
        for (int n = 0; n < text.length; n++) {
            switch (text[n]) {
                case 10: // '\n'
                    lineEnd = n - 1;
                    lineWidth = totalWidth - charSpacing;
                    charType = 78;
                    break;

                case 32: // ' '
                    // A space that ends a word marks the last safe break: the line would end at
                    // the previous character, and its width drops the trailing charSpacing.
                    if (charType == 67) {
                        lineEnd = n - 1;
                        lineWidth = totalWidth - charSpacing;
                    }
                    totalWidth += spaceWidth + charSpacing;
                    charType = 83;
                    break;

                default:
                    if (lineStartPending != 0) {
                        lineStart = n;
                        lineStartPending = 0;
                    }
                    if (charType == 83) {
                        spacePos = n;
                    } else if (charType == 78) {
                        spacePos = n;
                    }
                    totalWidth += charAdvance(text[n]) + charSpacing;
                    charType = 67;
                    break;
            }
            // The last character always closes the final line.
            if (n == text.length - 1) {
                lineEnd = n;
                lineWidth = totalWidth - charSpacing;
                charType = 78;
            }
            if (totalWidth >= wrapWidth || charType == 78) {
                short[] line = new short[3];
                // If no visible character has started since the last break, the line stays all
                // zeros; the drawers skip it but still give it a row.
                if (lineStartPending == 0) {
                    line[0] = (short) lineStart;
                    line[1] = (short) lineEnd;
                    line[2] = (short) lineWidth;
                }
                lines.addElement(line);
                // If no word started after the recorded break, the next visible character starts a
                // fresh line; otherwise the overflowing word moves down and starts at spacePos.
                if (spacePos <= lineEnd) {
                    lineStartPending = 1;
                } else {
                    lineStart = spacePos;
                    totalWidth -= (spacePos - lineEnd) * spaceWidth - 2;
                }
                // Removes the emitted line from the running width, leaving only the part that
                // carries over.
                totalWidth -= lineWidth + charSpacing;
            }
        }

        short[][] result = new short[lines.size()][];
        Enumeration enumeration = lines.elements();
        for (int n = 0; n < result.length; n++) {
            result[n] = (short[]) enumeration.nextElement();
        }

        return result;
    }

    /**
     * The advance is the width of the character's first glyph. A space falls back to spaceWidth
     * only when the font has no glyph for it; any other missing character logs a message and
     * counts as zero.
     */
    private int charAdvance(char ch) {
        short[] glyph;
        if ((glyph = findGlyph(ch, 0)) == null) {
            if (ch == ' ') {
                return spaceWidth;
            }
            System.out.println(new StringBuffer().append("Character ").append(ch).append(" not found").toString());
            return 0;
        } else {
            return glyph[2];
        }
    }

    private short[] findGlyph(char ch, int index) {
        int charIdx;
        if ((charIdx = searchChar(ch, 0, charCodes.length - 1)) == -1) {
            return null;
        } else {
            return glyphMetrics[glyphIndexes[charIdx][index] & 0xff];
        }
    }

    /**
     * Recursive binary search over charCodes[start..end]; returns the index, or -1 when the
     * character is absent.
     */
    private int searchChar(char ch, int start, int end) {
        if (end < start) {
            return -1;
        } else {
            int mid = (start + end) / 2;
            if (charCodes[mid] == ch) {
                return mid;
            } else if (ch < charCodes[mid]) {
                return searchChar(ch, start, mid - 1);
            } else {
                return searchChar(ch, mid + 1, end);
            }

        }
    }

    /**
     * A space is never drawn and always advances spaceWidth, even if the font has a glyph for it.
     * All glyphs of a character are drawn at the same pen position, and the widest one is the
     * advance, so each entry must list at least one glyph.
     */
    private int drawChar(Graphics g, char ch, int x, int y) {
        if (ch == ' ') {
            return spaceWidth;
        }
        int charIdx = 0;
        if ((charIdx = searchChar(ch, 0, charCodes.length - 1)) == -1) {
            return 0;
        }
        byte[] indices = glyphIndexes[charIdx];
        int maxWidth = drawGlyph(g, glyphMetrics[indices[0] & 0xff], x, y);
        for (int n = 1; n < indices.length; n++) {
            maxWidth = Math.max(maxWidth, drawGlyph(g, glyphMetrics[indices[n] & 0xff], x, y));
        }

        return maxWidth;
    }

    /**
     * Adds the advances with charSpacing between characters but not after the last; advances 5 and
     * 6 with spacing 1 give 12.
     */
    public final int measureText(char[] text) {
        int width = 0;
        if (text.length < 1) {
            return width;
        }
        width += charAdvance(text[0]);
        for (int n = 1; n < text.length; n++) {
            width += charAdvance(text[n]);
            width += charSpacing;
        }

        return width;
    }

    /**
     * Clips to the glyph's rectangle on screen and draws the sheet shifted so the glyph's source
     * rectangle lands inside the clip; anchor 20 is TOP|LEFT. The clip stays set afterwards.
     */
    private int drawGlyph(Graphics graphics, short[] glyph, int x, int y) {
        x -= glyph[4];
        y -= glyph[5];
        graphics.setClip(x, y, glyph[2], glyph[3]);
        graphics.drawImage(sheets[imageIndex], x - glyph[0], y - glyph[1], 20);
        return glyph[2];
    }

    /**
     * Alignment bits match the Graphics anchors. TOP (0x10) moves the pen down by topPadding,
     * BOTTOM (0x20) moves it up by bottomPadding, and VCENTER (2) moves it down by half of
     * topPadding. RIGHT (8) and HCENTER (1) measure the text first and shift x left by the whole
     * or half width.
     */
    public final int drawText(Graphics graphics, char[] text, int x, int y, int align) {
        if ((align & 0x10) != 0) {
            y += topPadding;
        } else if ((align & 0x20) != 0) {
            y -= bottomPadding;
        } else if ((align & 2) != 0) {
            y += topPadding / 2;
        }
        int width = 0;
        if ((align & 8) != 0) {
            width = measureText(text);
            x -= width;
        } else if ((align & 1) != 0) {
            width = measureText(text);
            x -= width / 2;
        }

        // Without a measured width, the width builds up while drawing, so the returned value
        // includes one trailing charSpacing; with a measured width, the measured value is
        // returned.
        if (width == 0) {
            for (int n = 0; n < text.length; n++) {
                width += drawChar(graphics, text[n], x + width, y);
                width += charSpacing;
            }
        } else {
            for (int n = 0; n < text.length; n++) {
                x += drawChar(graphics, text[n], x, y);
                x += charSpacing;
            }
        }

        return width;
    }

    /**
     * Reserves barWidth plus 11 pixels on the right for the scroll bar. firstLine is clamped so
     * the last page is full, and it is returned so the caller can keep the clamped position.
     */
    public final int drawScrolledText(Graphics g, char[] text, int x, int y, int availWidth, int availHeight, int flags, int scrollPos, int barWidth, int barColor) {
        int width = availWidth - barWidth - 11;

        short[][] wrappedLines = wrap(text, width);
        // Line height is topPadding plus bottomPadding, which must be nonzero.
        int maxLines = Math.min(availHeight / (bottomPadding + topPadding), wrappedLines.length);
        int firstLine = Math.min(scrollPos, wrappedLines.length - maxLines);
        drawWrappedPage(g, text, x, y, width, availHeight, flags, firstLine, maxLines);
        if (barWidth > 0) {
            x += 11;
            // Bar length and position are proportional: with availHeight 100, 4 of 10 lines
            // visible and firstLine 3, the bar is 40 high and starts 30 below y.
            int barHeight = (availHeight * maxLines) / wrappedLines.length;
            int barY = y + (firstLine * availHeight) / wrappedLines.length;
            g.setClip(x + width - 1, y, barWidth, availHeight);
            g.setColor(barColor);
            g.fillRect(x + width + 1, barY, barWidth - 4, barHeight);
            g.drawRect(x + width - 1, y, barWidth - 1, availHeight - 1);
        }

        return firstLine;
    }

    /**
     * Wraps to maxWidth and draws from the first line; the returned wrapping lets the caller reuse
     * the line breaks.
     */
    public final short[][] drawWrapped(Graphics g, char[] text, int x, int y, int maxWidth, int maxHeight, int flags) {
        short[][] wrapping = wrap(text, maxWidth);
        drawLines(g, text, x, y, maxWidth, maxHeight, flags, wrapping);
        return wrapping;
    }

    private short[][] drawLines(Graphics g, char[] text, int x, int y, int maxWidth, int maxHeight, int flags, short[][] wrapping) {
        int maxLines = maxHeight / (bottomPadding + topPadding);
        if (maxLines < 1) {
            maxLines = 1;
        }
        if (wrapping.length < maxLines) {
            maxLines = wrapping.length;
        }
        // A single line counts only topPadding, since no gap follows it.
        int totalHeight = maxLines == 1 ? maxLines * topPadding : maxLines * (bottomPadding + topPadding);
        int startY = 0;
        // startY is the pen y of the first line: BOTTOM places the block above y, VCENTER centers
        // it in maxHeight, and otherwise it starts one topPadding below y.
        if ((flags & 0x20) != 0) {
            startY = y - totalHeight;
        } else if ((flags & 2) != 0) {
            startY = y + topPadding + (maxHeight - totalHeight >> 1);
        } else {
            startY = y + topPadding;
        }
        int startX = x;
        // startX becomes the right edge or center of the box; drawLine then shifts each line by
        // its own width.
        if ((flags & 8) != 0) {
            startX += maxWidth;
        } else if ((flags & 1) != 0) {
            startX += maxWidth / 2;
        }

        for (int n1 = 0; n1 < maxLines; n1++) {
            // Blank lines (width 0) are skipped but still take a row.
            if (wrapping[n1][2] != 0) {
                drawLine(g, text, startX, startY, flags, wrapping[n1]);
            }

            startY += bottomPadding + topPadding;
        }

        return wrapping;
    }

    /**
     * Unlike drawLines, there is no minimum of one line here. The row count used for vertical
     * placement is the smaller of what fits in maxHeight and maxLines, and drawing starts at
     * wrapped line firstLine.
     */
    public final short[][] drawWrappedPage(Graphics g, char[] text, int x, int y, int maxWidth, int maxHeight, int flags, int firstLine, int maxLines) {
        short[][] result = wrap(text, maxWidth);
        int maxAvailLines = maxHeight / (topPadding + bottomPadding);
        if (maxLines < maxAvailLines) {
            maxAvailLines = maxLines;
        }
        int totalHeight = maxAvailLines == 1 ? maxAvailLines * topPadding : maxAvailLines * (bottomPadding + topPadding);
        int startY = 0;
        if ((flags & 0x20) != 0) {
            startY = y - totalHeight;
        } else if ((flags & 2) != 0) {
            startY = y + topPadding + (maxHeight - totalHeight >> 1);
        } else {
            startY = y + topPadding;
        }
        drawLineRange(g, text, result, x, startY, maxWidth, flags, firstLine, maxLines);
        return result;
    }

    private void drawLineRange(Graphics g, char[] text, short[][] wrapping, int x, int y, int maxWidth, int flags, int firstLine, int maxLines) {
        // Caps the range at the last wrapped line, so a late firstLine draws fewer lines or none.
        int end = firstLine + maxLines;
        if (end > wrapping.length) {
            end = wrapping.length;
        }

        if ((flags & 8) != 0) {
            x += maxWidth;
        } else if ((flags & 1) != 0) {
            x += maxWidth / 2;
        }
        for (int n1 = firstLine; n1 < end; n1++) {
            if (wrapping[n1][2] != 0) {
                drawLine(g, text, x, y, flags, wrapping[n1]);
            }
            y += bottomPadding + topPadding;
        }
    }

    private void drawLine(Graphics g, char[] text, int x, int y, int flags, short[] wrapped) {
        if ((flags & 8) != 0) {
            x -= wrapped[2];
        } else if ((flags & 1) != 0) {
            x -= wrapped[2] / 2;
        }
        // Draws the characters from the start index to the end index inclusive.
        for (int n1 = wrapped[0]; n1 < wrapped[1] + 1; n1++) {
            x += drawChar(g, text[n1], x, y);
            x += charSpacing;
        }

    }
}
