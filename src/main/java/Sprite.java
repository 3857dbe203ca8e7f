import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A frame set: frames with boxes, animations, palettes; a font is a frame set whose frame i is
 * glyph i (its box 0 is the advance and the line height) and whose characters the host's font
 * draws. The art is a blank placeholder: a frame draws as its box 0 filled in a palette colour.
 *
 * Data (little-endian, all s16 but the colours):
 * host font (face | style | size as in Font, 0 for a frame set that is no font);
 * palette count, each: colour count, i32 0xRRGGBB each;
 * frame count, each: colour index, box count, each box x, y, width, height;
 * animation count, each: frame count, each: frame index, duration in 83 ms ticks.
 * A font draws in colour 0 of its palette with an edge of colour 1.
 */
public class Sprite {
    static int textWidth, textHeight;

    private int fontSpec;
    private Font font;
    private int[][] palettes;
    private int palette;
    private short[] colours;
    private short[][] boxes;
    private short[][] anims;
    private short[] charMap;

    // Frames are filled rectangles and glyphs come from the host, so there is no image to cache or
    // free: the cache calls have nothing to do.
    static void allocateGroups(int n) {}
    static void setGroupSize(int group, int n) {}
    static void trimCache(int group, int percent) {}
    void setCacheImages(boolean b) {}
    void buildCache(int palette, int a, int b, int c) {}
    void releaseData() {}

    void load(byte[] data, int offset) {
        // An odd trailing byte is ignored.
        short[] v = new short[(data.length - offset) >> 1];
        for (int i = 0; i < v.length; i++) {
            v[i] = GameCanvas.readShortAt(data, offset + (i << 1));
        }
        int p = 0;
        fontSpec = v[p++];
        palettes = new int[v[p++]][];
        for (int i = 0; i < palettes.length; i++) {
            palettes[i] = new int[v[p++]];
            for (int j = 0; j < palettes[i].length; j++, p += 2) {
                // Low half first; the & 0xFFFF keeps a low half of 0x8000 or more from
                // sign-extending over the high half. Example: shorts 0x8000, 0x00FF give
                // 0x00FF8000.
                palettes[i][j] = v[p] & 0xFFFF | v[p + 1] << 16;
            }
        }
        colours = new short[v[p++]];
        boxes = new short[colours.length][];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = v[p++];
            // Four shorts per box: x, y, width, height.
            boxes[i] = new short[v[p++] << 2];
            System.arraycopy(v, p, boxes[i], 0, boxes[i].length);
            p += boxes[i].length;
        }
        anims = new short[v[p++]][];
        for (int i = 0; i < anims.length; i++) {
            // Two shorts per step: frame index, then duration.
            anims[i] = new short[v[p++] << 1];
            System.arraycopy(v, p, anims[i], 0, anims[i].length);
            p += anims[i].length;
        }
    }

    void dispose() {
        palettes = null;
        boxes = null;
        anims = null;
        font = null;
    }

    // Tile sets and fonts draw alike here, and every animation plays its own frames.
    void setMode(int mode) {}
    void selectFrame(int anim, int frame) {}

    void setCharMap(short[] map) {
        charMap = map;
    }

    void setPalette(int p) {
        palette = p;
    }

    /** A Font style (1 = bold) for the host's font. */
    void setStyle(int s) {
        // face, style and size sit in separate bits (faces 0/32/64, styles within 7, sizes
        // 0/8/16), so only the style bits change. The host font is dropped so drawString builds it
        // anew.
        fontSpec = fontSpec & ~7 | s;
        font = null;
    }

    /** Frame i of animation anim's sequence. */
    private int frameOf(int anim, int i) {
        return anims[anim][i << 1];
    }

    int getFrameCount(int anim) {
        return anims[anim].length >> 1;
    }

    int frameCount(int anim) {
        return getFrameCount(anim);
    }

    int frameDuration(int anim, int frame) {
        return anims[anim][(frame << 1) + 1];
    }

    /**
     * Box i of frame `frame` of animation anim into out as left, top, right, bottom in pixels
     * from the origin, unflipped; zeros when the frame has no box i.
     */
    int[] frameBox(int anim, int frame, int i, int[] out) {
        short[] b = boxes[frameOf(anim, frame)];
        i <<= 2;
        out[0] = out[1] = out[2] = out[3] = 0;
        if (i < b.length) {
            out[0] = b[i];
            out[1] = b[i + 1];
            // Example: box x -3, width 10 gives left -3 and right 7.
            out[2] = b[i] + b[i + 2];
            out[3] = b[i + 1] + b[i + 3];
        }
        return out;
    }

    /** Frame `frame` at x, y; flip 1 mirrors it left-right, 2 top-bottom. The last two are unused. */
    void drawFrame(Graphics g, int frame, int x, int y, int flip, int a, int b) {
        short[] box = boxes[frame];
        if (box.length > 0) {
            g.setColor(palettes[palette][colours[frame]]);
            // A mirrored box is reflected about x. Example: box x -3, width 10 at x 50 fills 47 to
            // 57 unflipped and 43 to 53 flipped.
            g.fillRect((flip & 1) != 0 ? x - box[0] - box[2] : x + box[0],
                    (flip & 2) != 0 ? y - box[1] - box[3] : y + box[1], box[2], box[3]);
        }
    }

    void draw(Graphics g, int anim, int frame, int x, int y, int flip, int a, int b) {
        drawFrame(g, frameOf(anim, frame), x, y, flip, a, b);
    }

    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flip, int a, int b) {
        draw(g, anim, frame, x, y, flip, a, b);
    }

    int charWidth(char c) {
        // Needs setCharMap first; charMap gives the glyph's frame, and box 0's width is the
        // advance.
        return boxes[charMap[c]][2];
    }

    /** The advances in the glyph boxes already hold the gap between characters. */
    int charSpacing() {
        return 0;
    }

    int getLineHeight() {
        return boxes[0][3];
    }

    /** The width of s from index start up to end, on one line. */
    private int width(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += charWidth(s.charAt(i)) + charSpacing();
        }
        return w;
    }

    /** Sets textWidth to the widest line of s and textHeight to its lines' height. */
    void measure(String s, Object unused) {
        textWidth = 0;
        textHeight = 0;
        // start <= length counts an empty string as one line, and a trailing '\n' as one more
        // empty line.
        for (int start = 0, end; start <= s.length(); start = end + 1) {
            end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            textWidth = Math.max(textWidth, width(s, start, end));
            textHeight += getLineHeight();
        }
    }

    void measureString(String s, Object unused) {
        measure(s, unused);
    }

    /** s with each space after which the line would pass width turned into a line break. */
    String wrapText(String s, int width) {
        StringBuffer out = new StringBuffer(s);
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i <= s.length(); i++) {
            // The end of s is treated as a line break, so the last word is checked too.
            char c = i < s.length() ? s.charAt(i) : '\n';
            if (c == ' ' || c == '\n') {
                // Only a space after the line start can break, so a word wider than width stays
                // whole on its own line.
                if (width(s, lineStart, i) > width && lastSpace > lineStart) {
                    // A space becomes '\n' in place, so out keeps the length of s and widths
                    // measured on s still match its indices.
                    out.setCharAt(lastSpace, '\n');
                    lineStart = lastSpace + 1;
                }
                if (c == '\n') {
                    lineStart = i + 1;
                }
                lastSpace = i;
            }
        }
        return out.toString();
    }

    /**
     * Draws s line by line in the host's font: anchor's horizontal part places each line, its
     * vertical part (TOP, VCENTER or BOTTOM) the block of lines. The flag is unused.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor, boolean b) {
        if (font == null) {
            font = Font.getFont(fontSpec & 0x60, fontSpec & 7, fontSpec & 0x18);
        }
        g.setFont(font);
        int height = getLineHeight();
        // One line, plus one for each '\n'.
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            height += getLineHeight();
        }
        // Example: three lines of 12 pixels, VCENTER at y 100, start at top 82.
        int top = (anchor & Graphics.BOTTOM) != 0 ? y - height : (anchor & Graphics.VCENTER) != 0 ? y - (height >> 1) : y;
        // Each line is drawn from its own top, so the vertical part becomes TOP; MIDP text rejects
        // VCENTER as an anchor.
        anchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
        for (int start = 0, end; start <= s.length(); start = end + 1, top += getLineHeight()) {
            end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(start, end);
            // the edge: the line drawn one pixel off on each side in colour 1
            g.setColor(palettes[palette][1]);
            g.drawString(line, x - 1, top, anchor);
            g.drawString(line, x + 1, top, anchor);
            g.drawString(line, x, top - 1, anchor);
            g.drawString(line, x, top + 1, anchor);
            g.setColor(palettes[palette][0]);
            g.drawString(line, x, top, anchor);
        }
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor, true);
    }

    void drawMenuString(Graphics g, String s, int x, int y, int anchor, boolean b) {
        drawString(g, s, x, y, anchor, b);
    }

    /**
     * Lines line to line + n - 1 of s, one under the other from y; layout is [0] the line count,
     * then the start and end of each line in s. The last argument is unused.
     */
    void drawWrappedLine(Graphics g, String s, short[] layout, int x, int y, int line, int n, int anchor, int c) {
        for (int i = line; i < line + n && i < layout[0]; i++, y += getLineHeight()) {
            // Drawing stops at layout[0], even if n asks for more lines.
            drawString(g, s.substring(layout[1 + (i << 1)], layout[2 + (i << 1)]), x, y, anchor, true);
        }
    }
}
