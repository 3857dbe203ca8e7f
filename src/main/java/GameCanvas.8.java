import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Metrics, Tables, Runnable {
    private static int[] scratchInts;
    public static boolean enabled;
    private static byte[] recordBuffer;
    public static boolean ready;
    private static Image bufferImage;
    public static Graphics g = null;
    private static DirectGraphics globalModule = null;
    private static boolean locked;
    private static boolean firstRun = true;
    private static int bytesRead;
    private static int stringCount;
    private static String charset;
    private static byte[] stringData;
    private static int[] stringOffsets;
    private static String[] stringCache;
    private static RecordStore recordStore;
    private static int fillValue;
    private static int[] fillBuffer;
    static int drawFlags;
    static boolean resultHasAlpha;
    static int resultWidth;
    static int resultHeight;
    
    /**
     * Counts only bytes actually returned, so end of stream (-1) adds nothing.
     */
    private static int readByte(final InputStream is) throws IOException {
        final int result;
        if ((result = is.read()) >= 0) {
            ++bytesRead;
        }
        return result;
    }
    
    /**
     * Little-endian 16-bit read. At end of stream the -1 masks to 0xFF, so a short read yields
     * garbage rather than an error.
     */
    private static int readShort(final InputStream inputStream) throws IOException {
        return readByte(inputStream) & 0xFF | (readByte(inputStream) & 0xFF) << 8;
    }
    
    private static int readInt(final InputStream inputStream) throws IOException {
        return readByte(inputStream) & 0xFF | (readByte(inputStream) & 0xFF) << 8 | (readByte(inputStream) & 0xFF) << 16 | (readByte(inputStream) & 0xFF) << 24;
    }
    
    /**
     * Reads until n bytes are filled. off is ignored and the copy always starts at index 0. n is
     * added to bytesRead even if the stream ended early.
     */
    private static int loadScratch(final InputStream scratchInputStream, final byte[] buffer, final int off, final int n) {
        int offset = 0;
        int count = n;
        try {
            while (count > 0) {
                final int read = scratchInputStream.read(buffer, offset, count);
                count -= read;
                offset += read;
            }
        }
        catch (Exception ex) {}
        bytesRead += n;
        return n;
    }
    
    /**
     * Layout: a count, then one end offset per string; offset 0 is implied, so string i spans
     * offsets[i] to offsets[i+1]. Returns the memory used, for example 3 strings in 40 bytes give
     * 40 + 4*4 = 56.
     */
    private static int loadStrings(final InputStream is) {
        try {
            stringOffsets = new int[(stringCount = readInt(is)) + 1];
            for (int i = 1; i < stringCount + 1; ++i) {
                stringOffsets[i] = readInt(is);
            }
            stringData = new byte[stringOffsets[stringCount]];
            loadScratch(is, stringData, 0, stringData.length);
        }
        catch (Exception ex) {}
        return GameCanvas.stringData.length + (stringCount + 1 << 2);
    }
    
    static String getString(final int id) {
        try {
            final int len;
            // A zero-length entry stands for a missing string and yields null rather than "".
            if ((len = GameCanvas.stringOffsets[id + 1] - GameCanvas.stringOffsets[id]) == 0) {
                return null;
            }
            return new String(GameCanvas.stringData, GameCanvas.stringOffsets[id], len, GameCanvas.charset);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    private static void unloadStrings() {
        if (GameCanvas.stringCache != null) {
            for (int i = 0; i < stringCount; ++i) {
                GameCanvas.stringCache[i] = null;
            }
            GameCanvas.stringCache = null;
        }
        GameCanvas.stringOffsets = null;
        GameCanvas.stringData = null;
        stringCount = 0;
    }
    
    /**
     * Groups of three digits, with a separator chosen by the format code. Some codes group only
     * from 10000 upward, for example 1234 becomes "1234" but 12345 becomes "12 345". Unknown codes
     * give the plain number.
     */
    private static String formatNumber(final int value, final int format) {
        if (value < 1000) {
            return new StringBuffer().append("").append(value).toString();
        }
        String sep = "";
        switch (format) {
            case 0:
            case 7:
            case 8:
            case 9: {
                sep = ",";
                break;
            }
            case 1:
            case 5: {
                sep = ".";
                break;
            }
            case 2:
            case 4:
            case 6:
            case 10: {
                if (value >= 10000) {
                    sep = " ";
                }
                break;
            }
            case 3:
            case 12:
            case 13: {
                sep = " ";
                break;
            }
            case 11:
            case 14: {
                if (value >= 10000) {
                    sep = ".";
                }
                break;
            }
            default: {
                return new StringBuffer().append("").append(value).toString();
            }
        }
        String number = "";
        // Groups are taken as absolute values, so a negative input loses its sign in every group
        // except the leading one.
        int part = value % 1000 < 0 ? -(value % 1000) : value % 1000;
        int rest = value / 1000;
        while (part != 0 || rest != 0) {
            if (part < 10) {
                number = new StringBuffer().append("00").append((part < 0) ? (-part) : part).append(number).toString();
            }
            else if (part < 100) {
                number = new StringBuffer().append("0").append((part < 0) ? (-part) : part).append(number).toString();
            }
            else {
                number = new StringBuffer().append((part < 0) ? (-part) : part).append(number).toString();
            }
            part = rest % 1000;
            if ((rest /= 1000) != 0) {
                number = new StringBuffer().append(sep).append(number).toString();
                continue;
            }
            // the leading group is written without zero padding
            if (part != 0) {
                number = new StringBuffer().append(part).append(sep).append(number).toString();
                part = 0;
            }
        }
        return number;
    }
    
    // Replaces "%sN" placeholders, N being the index of the argument
    public static final String formatArgs(final String format, final String input) {
        final String[] strings = { input };
        final String src = format;
        String result = "";
        int newIndex;
        if ((newIndex = src.indexOf(37)) < 0) {
            return src;
        }
        int oldIndex = 0;
        newIndex = 0;
        do {
            if ((newIndex = src.indexOf(37, newIndex)) >= 0 && newIndex != src.length() - 1) {
                if (src.charAt(newIndex + 1) == 's') {
                    int mark = -1;
                    if (newIndex + 2 < src.length()) {
                        mark = src.charAt(newIndex + 2) - 48;
                    }
                    if (mark >= 0 && mark <= 9) {
                        result = new StringBuffer().append(result).append(src.substring(oldIndex, newIndex)).toString();
                        result = new StringBuffer().append(result).append(strings[mark]).toString();
                        newIndex = oldIndex = newIndex + 3;
                    }
                    else {
                        ++newIndex;
                    }
                }
                else {
                    ++newIndex;
                }
            }
            else {
                result = new StringBuffer().append(result).append(src.substring(oldIndex)).toString();
                newIndex = -1;
            }
        } while (newIndex >= 0);
        return result;
    }
    
    private static void closeRecordStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {}
        recordStore = null;
    }
    
    private static void openRecordStore(final String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }
    
    /**
     * Always reads record 1 and closes the store afterwards; returns null when the store is empty
     * or fails.
     */
    private static byte[] readRecord(final String name) {
        byte[] data = null;
        try {
            openRecordStore(name);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        }
        catch (RecordStoreException ex) {
            new StringBuffer().append("ERROR! Failed reading from RMS: ").append(ex);
            data = null;
        }
        closeRecordStore();
        return data;
    }
    
    /**
     * Record 1 is replaced if present, otherwise added. offset is ignored and the data is always
     * written from index 0.
     */
    private static void writeRecord(final String name, final byte[] data, final int offset, final int len) {
        try {
            openRecordStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, len);
            }
            else {
                recordStore.addRecord(data, 0, len);
            }
        }
        catch (RecordStoreException ex) {}
        closeRecordStore();
    }
    
    /**
     * Refills the 256-entry buffer only when the value changes or the buffer does not exist yet.
     */
    public static void fillTable(final int value) {
        if (value != GameCanvas.fillValue || GameCanvas.fillBuffer == null) {
            GameCanvas.fillValue = value;
            if (GameCanvas.fillBuffer == null) {
                GameCanvas.fillBuffer = new int[256];
            }
            int i;
            for (i = 256; i > 0; GameCanvas.fillBuffer[--i] = value) {}
        }
    }
    
    /**
     * Clips to the intersection of the area and the current clip of g, fills it and then restores
     * the old clip. Sizes under 256 pixels fit in one row-strided draw, and larger ones use 16x16
     * tiles that the clip trims at the edges.
     */
    public static void fillArea(final Graphics graphics, final int x, final int y, final int w, final int h) {
        final int clipX = GameCanvas.g.getClipX();
        final int clipY = GameCanvas.g.getClipY();
        final int clipW = GameCanvas.g.getClipWidth();
        final int clipH = GameCanvas.g.getClipHeight();
        final int left = x > clipX ? x : clipX;
        final int top = y > clipY ? y : clipY;
        final int width = (x + w < clipX + clipW ? x + w : clipX + clipW) - left;
        final int height = (y + h < clipY + clipH ? y + h : clipY + clipH) - top;
        if (width > 0 && height > 0) {
            clip(left, top, width, height);
            if (width * height < 256) {
                drawRgb(graphics, GameCanvas.fillBuffer, 0, width, left, top, width, height, true);
            }
            else {
                // the fill buffer holds 256 pixels, so larger areas are covered in 16x16 tiles
                final int right = width + left;
                final int bottom = height + top;
                for (int dx = left; dx < right; dx += 16) {
                    for (int dy = top; dy < bottom; dy += 16) {
                        drawRgb(graphics, GameCanvas.fillBuffer, 0, 16, dx, dy, 16, 16, true);
                    }
                }
            }
            clip(clipX, clipY, clipW, clipH);
            return;
        }
    }
    
    /**
     * Adds a 4444 source onto dest channel by channel, with each channel clamped at 15 and alpha
     * dropped; dest is written in order from index 0 while the source is walked with the given row
     * and column steps. lastCol is the column count minus one.
     */
    private static final void blendAddRows(final short[] data, int srcRow, final int srcCol, final int srcRowStep, final short[] dest, final int rowStart, final int rowStep, final int rowEnd, final int lastCol, final int srcColStep) {
        int destIndex = 0;
        for (int row = rowStart; row != rowEnd; row += rowStep) {
            int index = srcRow + srcCol;
            for (int colsLeft = lastCol; colsLeft >= 0; --colsLeft) {
                final short srcRgb = data[index];
                final short dstRgb = dest[destIndex];
                final int srcR = srcRgb & 0xF00;
                final int srcG = srcRgb & 0xF0;
                final int srcB = srcRgb & 0xF;
                final int dstR = dstRgb & 0xF00;
                final int dstG = dstRgb & 0xF0;
                final int dstB = dstRgb & 0xF;
                int newR = srcR + dstR;
                // 3840 is 0xF00, the red channel at its largest while still in place; green clamps
                // at 0xF0 and blue at 0xF.
                if (newR > 3840) {
                    newR = 3840;
                }
                int newG = srcG + dstG;
                if (newG > 240) {
                    newG = 240;
                }
                int newB = srcB + dstB;
                if (newB > 15) {
                    newB = 15;
                }
                dest[destIndex] = (short)(newR | newG | newB);
                index += srcColStep;
                ++destIndex;
            }
            srcRow += srcRowStep;
        }
    }
    
    /**
     * Multiplies each channel as dst + src*dst/8, clamped at 15; for example src 8 and dst 6 give
     * 6*8/8 + 6 = 12, so a source channel of 0 leaves dest unchanged.
     */
    private static final void blendMulRows(final short[] data, int srcRow, final int srcCol, final int srcRowStep, final short[] dest, final int rowStart, final int rowStep, final int rowEnd, final int lastCol, final int srcColStep) {
        int destIndex = 0;
        for (int row = rowStart; row != rowEnd; row += rowStep) {
            int index = srcRow + srcCol;
            for (int colsLeft = lastCol; colsLeft >= 0; --colsLeft) {
                final short srcRgb = data[index];
                final short dstRgb = dest[destIndex];
                final int srcR = (srcRgb & 0xF00) >> 8;
                final int srcG = (srcRgb & 0xF0) >> 4;
                final int srcB = srcRgb & 0xF;
                final int dstR = (dstRgb & 0xF00) >> 8;
                final int dstG = (dstRgb & 0xF0) >> 4;
                final int dstB = dstRgb & 0xF;
                int newR = (srcR * dstR >> 3) + dstR;
                if (newR > 15) {
                    newR = 15;
                }
                int newG = (srcG * dstG >> 3) + dstG;
                if (newG > 15) {
                    newG = 15;
                }
                int newB = (srcB * dstB >> 3) + dstB;
                if (newB > 15) {
                    newB = 15;
                }
                dest[destIndex] = (short)(newR << 8 | newG << 4 | newB);
                index += srcColStep;
                ++destIndex;
            }
            srcRow += srcRowStep;
        }
    }
    
    private static final boolean resolveFlag(final boolean val, final int mode) {
        if (mode == 1) {
            return false;
        }
        if (mode == 2) {
            return true;
        }
        return val;
    }
    
    /**
     * Copies src into an offscreen image to read it back as 4444 pixels, then applies the current
     * drawFlags.
     */
    static final short[] drawImageRegion(final Graphics g, final Image src, final int x, final int y, final int width, final int height, final int transform, final boolean hasAlpha, final boolean useSource) {
        final short[] pixels = PixelBuffer.obtain((short[])null);
        final Image image = DirectUtils.createImage(width, height, 0);
        image.getGraphics().drawImage(src, 0, 0, 0);
        DirectUtils.getDirectGraphics(image.getGraphics()).getPixels(pixels, 0, width, 0, 0, width, height, 4444);
        return applyDrawFlags(g, pixels, x, y, width, height, transform, hasAlpha, useSource);
    }
    
    /**
     * Applies the effect chosen by drawFlags and returns the new pixel array, or null when no
     * supported flag is set. The result size and alpha flag are left in resultWidth, resultHeight
     * and resultHasAlpha.
     */
    static final short[] applyDrawFlags(final Graphics g, short[] srcPixels, final int x, final int y, int width, int height, final int transform, final boolean hasAlpha, final boolean useSource) {
        GameCanvas.resultHasAlpha = hasAlpha;
        GameCanvas.resultWidth = width;
        GameCanvas.resultHeight = height;
        // Transform bits take effect only when one of the effect flags in mask 0xD80 is set.
        if ((GameCanvas.drawFlags & 0xD80) != 0x0) {
            if ((transform & 0x4) != 0x0) {
                // rotated by 90 degrees: width and height swap
                GameCanvas.resultWidth = height;
                GameCanvas.resultHeight = width;
                width = GameCanvas.resultWidth;
                height = GameCanvas.resultHeight;
            }
            srcPixels = PixelBuffer.transform(srcPixels, width, height, transform);
        }
        final short[] newPixels = PixelBuffer.obtain(srcPixels);
        // The 0x800 and 0x400 flags turn off every effect below, so null is returned.
        if ((GameCanvas.drawFlags & 0x800) == 0x0 && (GameCanvas.drawFlags & 0x400) == 0x0) {
            if ((GameCanvas.drawFlags & 0x80) != 0x0) {
                final boolean useSourceAlpha = resolveFlag(useSource, ((int[])null)[0]);
                final int saturation = ((int[])null)[2];
                final int alphaLevel = ((int[])null)[1];
                int pixelCount = width * height;
                short[] destPixels = newPixels;
                // A negative alpha level means a greyscale-style conversion: green and blue are
                // pulled toward red by saturation/256, while the original alpha and red nibbles
                // are kept.
                if (alphaLevel < 0) {
                    if (saturation <= 0) {
                        while (pixelCount != 0) {
                            --pixelCount;
                            final short rgb = srcPixels[pixelCount];
                            final int r = (rgb & 0xF00) >> 8 & 0xF;
                            // Saturation at or below 0 copies red into green and blue, for example
                            // 0xF800 becomes 0xF888.
                            destPixels[pixelCount] = (short)(rgb & 0xFF00 | r << 4 | r);
                        }
                    }
                    else if (saturation < 255) {
                        while (pixelCount != 0) {
                            --pixelCount;
                            final short rgb = srcPixels[pixelCount];
                            final int r = (rgb & 0xF00) >> 8 & 0xF;
                            destPixels[pixelCount] = (short)(rgb & 0xFF00
                                    | (r + ((((rgb & 0xF0) >> 4 & 0xF) - r) * saturation >> 8) & 0xF) << 4
                                    | r + (((rgb & 0xF) - r) * saturation >> 8) & 0xF);
                        }
                    }
                    else {
                        // At full saturation the source is returned unchanged with no copy.
                        destPixels = srcPixels;
                    }
                }
                else {
                    GameCanvas.resultHasAlpha = true;
                    if (useSourceAlpha) {
                        while (pixelCount != 0) {
                            --pixelCount;
                            final short rgb = srcPixels[pixelCount];
                            final int r = (rgb & 0xF00) >> 8 & 0xF;
                            final int a = srcPixels[pixelCount] >> 12 & 0xF;
                            destPixels[pixelCount] = (short)((a * alphaLevel >> 8 & 0xF) << 12 | r << 8 | r << 4 | r);
                        }
                    }
                    else if (hasAlpha) {
                        // The alpha level is a 0-255 value; shifting it left by 8 and masking
                        // keeps its top nibble, so 0xC0 gives alpha 0xC.
                        final int alphaBits = alphaLevel << 8 & 0xF000;
                        while (pixelCount != 0) {
                            --pixelCount;
                            final short rgb = srcPixels[pixelCount];
                            // pixels of the key colour become fully transparent
                            if ((rgb & 0xF0F) != 3855) {
                                final int r = rgb >> 8 & 0xF;
                                destPixels[pixelCount] = (short)(alphaBits | r << 8 | r << 4 | r);
                                continue;
                            }
                            destPixels[pixelCount] = 0;
                        }
                    }
                    else {
                        final int alphaBits = alphaLevel << 8 & 0xF000;
                        while (pixelCount != 0) {
                            --pixelCount;
                            final int r = srcPixels[pixelCount] >> 8 & 0xF;
                            destPixels[pixelCount] = (short)(alphaBits | r << 8 | r << 4 | r);
                        }
                    }
                }
                return destPixels;
            }
            if ((GameCanvas.drawFlags & 0x100) != 0x0) {
                final boolean useSourceAlpha = resolveFlag(useSource, ((int[])null)[0]);
                final int glowStart = ((int[])null)[1];
                final int glowWidth = ((int[])null)[2];
                final int glowColor = ((int[])null)[3] & 0xFFFFFF;
                int index = 0;
                // glow colour converted to 4444 format
                final int glowRgb = (glowColor & ~0xFFFFFF) >> 16 & 0xF000 | (glowColor & 0xFF0000) >> 12 & 0xF00 | glowColor >> 8 & 0xFF & 0xF0
                        | (glowColor & 0xFF) >> 4 & 0xF;
                // The glow peaks at glowCenter and fades linearly toward both edges of the band;
                // columns outside the band get alpha 0.
                final int glowCenter = glowStart + (glowWidth >> 1);
                // The source is drawn to the screen first, and the glow layer built below is
                // returned for the caller to draw over it.
                DirectUtils.getDirectGraphics(g).drawPixels(srcPixels, true, 0, width, x, y, width, height, 0, 4444);
                if (!useSourceAlpha) {
                    for (int srcY = 0; srcY < height; ++srcY) {
                        for (int srcX = 0; srcX < width; ++srcX) {
                            int alpha = 0;
                            if (srcX > glowStart && srcX < glowStart + glowWidth && (srcPixels[index] & 0xF000) != 0x0 && (srcPixels[index] & 0xFFF) != 0x0) {
                                // For example with glowWidth 32 and a pixel 8 columns from the
                                // centre, alpha is 255 - 8*256/16 = 127. glowWidth must be at
                                // least 2 or this divides by zero.
                                alpha = 255 - (((srcX - glowCenter < 0) ? (-(srcX - glowCenter)) : (srcX - glowCenter)) << 8) / (glowWidth >> 1);
                            }
                            newPixels[index] = (short)(alpha << 12 & 0xF000 | glowRgb);
                            ++index;
                        }
                    }
                }
                else {
                    for (int srcY = 0; srcY < height; ++srcY) {
                        for (int srcX = 0; srcX < width; ++srcX) {
                            int alpha = 0;
                            if (srcX > glowStart && srcX < glowStart + glowWidth && (srcPixels[index] & 0xF000) != 0x0 && (srcPixels[index] & 0xFFF) != 0x0) {
                                alpha = 255 - (((srcX - glowCenter < 0) ? (-(srcX - glowCenter)) : (srcX - glowCenter)) << 8) / (glowWidth >> 1);
                            }
                            newPixels[index] = (short)((srcPixels[index] >> 12 & 0xF) * alpha >> 8 << 12 & 0xF000 | glowRgb);
                            ++index;
                        }
                    }
                }
                GameCanvas.resultHasAlpha = true;
                return newPixels;
            }
            if ((GameCanvas.drawFlags & 0x20) != 0x0) {
                return transformRegion(g, srcPixels, newPixels, x, y, width, height, transform, (GameCanvas.drawFlags & 0x20) != 0x0, (GameCanvas.drawFlags & 0x40) != 0x0, true);
            }
            if ((GameCanvas.drawFlags & 0x40) != 0x0) {
                return transformRegion(g, srcPixels, newPixels, x, y, width, height, transform, (GameCanvas.drawFlags & 0x20) != 0x0, (GameCanvas.drawFlags & 0x40) != 0x0, true);
            }
        }
        return (short[])null;
    }
    
    private static short[] transformRegion(final Graphics g, final short[] src, final short[] dest, final int u, final int v, final int origW, final int origH, final int transform, final boolean blendAdd, final boolean blendMul, final boolean alpha) {
        int dstOffU = 0;
        int dstOffV = 0;
        int desiredW = origW;
        int desiredH = origH;
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        if ((transform & 0x4) != 0x0) {
            desiredW = origH;
            desiredH = origW;
        }
        int drawW = desiredW;
        int drawH = desiredH;
        if (v + drawH > clipH + clipY) {
            drawH = clipH + clipY - v;
        }
        if (u + drawW > clipW + clipX) {
            drawW = clipW + clipX - u;
        }
        int srcU = u;
        int srcV = v;
        // When the area starts left of the clip, the first clipX - u columns are skipped and the
        // read starts at screen column 0 rather than at the clip edge.
        if (u < clipX) {
            dstOffU = clipX - u;
            drawW = desiredW - dstOffU;
            srcU = 0;
        }
        if (v < clipY) {
            dstOffV = clipY - v;
            drawH = desiredH - dstOffV;
            srcV = 0;
        }
        // A fully clipped area returns the source pixels untouched and leaves the result size
        // fields as set by the caller.
        if (desiredW <= 0 || drawW <= 0) {
            return src;
        }
        if (desiredH <= 0 || drawH <= 0) {
            return src;
        }
        // Reads back what is already on screen under the clipped area, using a packed stride of
        // drawW; the rows are spread out to the full desiredW stride below.
        globalModule.getPixels(dest, 0, drawW, srcU, srcV, drawW, drawH, 4444);
        if (drawW != desiredW || drawH != desiredH) {
            // move the clipped rows to their place in the full-size buffer
            for (int row = drawH - 1; row >= 0; --row) {
                System.arraycopy(dest, row * drawW, dest, dstOffU + (row + dstOffV) * desiredW, drawW);
            }
        }
        if ((transform & 0x4) != 0x0) {
            int outerStart = 0;
            int outerEnd = desiredH;
            int outerStep = 1;
            if ((transform & 0x1) != 0x0) {
                outerStart = desiredH - 1;
                outerEnd = -1;
                outerStep = -1;
            }
            int innerCount = desiredW - 1;
            int innerStep = -desiredH;
            int innerStart = (desiredW - 1) * desiredH;
            if ((transform & 0x2) != 0x0) {
                innerStep = desiredH;
                innerStart = 0;
            }
            if (blendAdd) {
                blendAddRows(src, outerStart, innerStart, outerStep, dest, outerStart, outerStep, outerEnd, innerCount, innerStep);
            }
            if (blendMul) {
                blendMulRows(src, outerStart, innerStart, outerStep, dest, outerStart, outerStep, outerEnd, innerCount, innerStep);
            }
        }
        else {
            int outerStart = 0;
            int outerEnd = desiredH;
            int outerStep = 1;
            if ((transform & 0x2) != 0x0) {
                outerStart = desiredH - 1;
                outerEnd = -1;
                outerStep = -1;
            }
            int innerCount = desiredW - 1;
            int innerStep = 1;
            int innerStart = 0;
            if ((transform & 0x1) != 0x0) {
                innerStep = -1;
                innerStart = desiredW - 1;
            }
            if (blendAdd) {
                // In the unrotated case rows are origW pixels apart in the source, so the row
                // start and row step are scaled by origW; a reversed outer walk (bit 0x2) flips
                // vertically and a reversed inner walk (bit 0x1) flips horizontally.
                blendAddRows(src, outerStart * origW, innerStart, outerStep * origW, dest, outerStart, outerStep, outerEnd, innerCount, innerStep);
            }
            if (blendMul) {
                blendMulRows(src, outerStart * origW, innerStart, outerStep * origW, dest, outerStart, outerStep, outerEnd, innerCount, innerStep);
            }
        }
        // The result is the on-screen pixels blended with the source, so it carries no alpha of
        // its own.
        GameCanvas.resultWidth = desiredW;
        GameCanvas.resultHeight = desiredH;
        GameCanvas.resultHasAlpha = false;
        return dest;
    }
}
