import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Metrics, Tables, Runnable {

    private static int[] blockStarts;
    private static int[] blockSizes;
    private static int[] scratchInts;
    private static boolean dialogOpen;
    private static short[] cinematicState;
    public static boolean cameraDirty;
    private static Sprite progressBar;
    private static boolean gameOver;
    static long cinematicMask;
    private static long[] flagMasks;
    public static DataBlock gameMenu;
    public static ActorSprite activeNpc;
    private static byte[][] imageData;
    private static Image backBuffer;
    public static Graphics graphics = null;
    private static Graphics activeGraphics = null;
    private static boolean dirtyFlag;
    private static int screenWidth = 208;
    private static int screenHeight = 208;
    private static String archiveName;
    private static InputStream currentStream;
    private static int bytesConsumed;
    private static short archiveDataEnd;
    private static int[] chunkOffsets;
    private static short chunkCount;
    private static short[] chunkFirstIndex;
    private static int currentChunk;
    static int lastByte;
    private static boolean isCompressed;
    private static byte[] skipBuffer;
    private static byte[][] levelData;
    private static byte[][] entryCache;
    private static Hashtable entryIndex;
    private static Hashtable entrySizes;
    private static byte[] inputBuffer;
    private static int inputLength;
    private static long rangeSize;
    private static long rangeCode;
    private static byte[] outputBuffer;
    private static int inputPos;
    private static short[] probabilities;
    private static int bytesRead;

    private static InputStream openResource(String resourceName) {
        InputStream stream;
        stream = "".getClass().getResourceAsStream(resourceName);
        return stream;
    }

    static void loadArchive(String archive) {
        if (archiveName != null && archive.compareTo(archiveName) == 0) {
            return;
        }
        releaseStream();
        archiveName = archive;
        currentStream = openEntry(archive);
        archiveDataEnd = (short) readUnsignedShort();
        chunkFirstIndex = new short[chunkCount = (short) readUnsignedShort()];
        for (int i = 0; i < chunkCount; i++) {
            chunkFirstIndex[i] = (short) readUnsignedShort();
        }
        currentChunk = 0;
        loadChunkOffsets();
    }

    // Entries are cached in memory by name; the name/size index is read from "/999".
    private static InputStream openEntry(String name) {
        if (entryIndex == null) {
            entryIndex = new Hashtable();
            entrySizes = new Hashtable();
            try {
                currentStream = openResource("/999");
                int count;
                entryCache = new byte[count = readInt()][];
                for (int i = 0; i < count; i++) {
                    int nameLength;
                    byte[] nameBytes = new byte[nameLength = readInt()];
                    currentStream.read(nameBytes);
                    String entryName = new String(nameBytes);
                    int entrySize = readInt();
                    entryIndex.put("/" + entryName, new Integer(i));
                    entrySizes.put("/" + entryName, new Integer(entrySize));
                }
                releaseStream();
            } catch (Exception e) {
            }
        }
        int index = ((Integer) entryIndex.get(name)).intValue();
        if (entryCache[index] == null) {
            int size = ((Integer) entrySizes.get(name)).intValue();
            entryCache[index] = new byte[size];
            try {
                currentStream = openResource(name);
                currentStream.read(entryCache[index]);
                currentStream.close();
                currentStream = null;
            } catch (Exception e) {
                "   Exception while reading file to cache : ".concat(
                        String.valueOf(String.valueOf(name)));
            }
        }
        ByteArrayInputStream stream;
        stream = new ByteArrayInputStream(entryCache[index]);
        return stream;
    }

    private static void loadChunkOffsets() {
        int count;
        if (currentChunk == chunkCount - 1) {
            count =
                    archiveDataEnd - chunkFirstIndex[currentChunk];
        } else {
            count =
                    chunkFirstIndex[currentChunk + 1] - chunkFirstIndex[currentChunk];
        }
        chunkOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            chunkOffsets[i] = readInt();
        }
    }

    private static void releaseStream() {
        if (currentStream != null) {
            try {
                currentStream.close();
            } catch (Exception e) {
            }
            currentStream = null;
        }
        bytesConsumed = 0;
        System.gc();
    }

    // Moves the stream to the given entry and returns its payload length;
    // a leading flag byte of 127 or more marks a compressed entry.
    private static int seekEntry(int position) {
        int chunk;
        for (chunk = chunkCount - 1; chunk >= 0 &&
                chunkFirstIndex[chunk] > position; chunk--) {
        }
        if (currentChunk != chunk) {
            currentChunk = chunk;
            releaseStream();
            if (currentChunk == 0) {
                String archive = archiveName;
                archiveName = null;
                loadArchive(archive);
            } else {
                currentStream = openEntry("".concat(String.valueOf(
                        String.valueOf(archiveName))).concat(
                        ".").concat(
                        String.valueOf(currentChunk)));
                loadChunkOffsets();
            }
        } else if (currentStream == null) {
            if (currentChunk == 0) {
                String archive = archiveName;
                archiveName = null;
                loadArchive(archive);
            } else {
                currentStream = openEntry("".concat(String.valueOf(
                        String.valueOf(archiveName))).concat(
                        ".").concat(
                        String.valueOf(currentChunk)));
            }
        }
        int rel = position - chunkFirstIndex[currentChunk];
        int start = chunkOffsets[rel];
        int size = chunkOffsets[rel + 1] - chunkOffsets[rel];
        int skip = start;
        if (bytesConsumed != skip) {
            if (bytesConsumed > skip) {
                releaseStream();
                if (currentChunk == 0) {
                    currentStream = openEntry(archiveName);
                } else {
                    currentStream = openEntry("".concat(String.valueOf(
                            String.valueOf(archiveName))).concat(
                            ".").concat(
                            String.valueOf(currentChunk)));
                }
            } else {
                skip -= bytesConsumed;
            }
            skipBytes(skip);
        }
        isCompressed = false;
        if (size > 0) {
            if ((lastByte = readByte() & 0xff) >= 127) {
                lastByte -= 127;
                isCompressed = true;
            }
            size--;
        }
        return size;
    }

    // Compressed entries hold a 13-byte LZMA header followed by the range-coded data.
    static byte[] decompressEntry(int index) {
        int entryLength = seekEntry(index);
        byte[] result = null;
        if (isCompressed) {
            try {
                InputStream src = currentStream;
                int len = entryLength;
                InputStream stream = src;
                byte[] header = new byte[13];
                byte[] payload = new byte[len - 13];
                readStreamFully(stream, header, 0, 13);
                readStreamFully(stream, payload, 0, len - 13);
                int[] props = new int[5];
                for (int k = 0; k < 5; k++) {
                    props[k] = header[k] & 0xff;
                }
                int dictSize = 0;
                for (int k = 0; k < 4; k++) {
                    dictSize += (header[k + 5] & 0xff) << (k << 3);
                }
                int propByte;
                int lc = (propByte = props[0]) / 45;
                int lp;
                int rest;
                lp = (rest = propByte % 45) / 9;
                int pb = rest % 9;
                int numProbs = 1846 + (768 << pb + lp);
                outputBuffer = new byte[dictSize];
                probabilities = new short[numProbs];
                int outSize = dictSize;
                byte[] packed = payload;
                int lcBits = lc;
                int lpBits = lp;
                int pbBits = pb;
                int probsEnd = numProbs << 1;
                int packedLength = packed.length;
                int probsCount = 1846 + (768 << pbBits + lpBits);
                short[] probs = probabilities;
                int state = 0;
                int afterMatch = 0;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                int lcMask = (1 << lcBits) - 1;
                int lpMask = (1 << lpBits) - 1;
                if (probsEnd >= probsCount << 1) {
                    for (int k = 0; k < probsCount; k++) {
                        probs[k] = 1024;
                    }
                    int inLen = packedLength;
                    byte[] inBuf = packed;
                    inputBuffer = packed;
                    inputLength = inLen;
                    inputPos = 0;
                    rangeCode = 0L;
                    rangeSize = 4294967295L;
                    for (int s = 0; s < 5; s++) {
                        rangeCode = rangeCode << 8 | nextInputByte();
                    }
                    while (outPos < outSize) {
                        int posState = outPos & lcMask;
                        if (decodeBit(0 + (state << 4) + posState) == 0) {
                            int litBase = 1846 + 768 * (((outPos & lpMask) << pbBits)
                                    + ((prevByte & 0xff) >> 8 - pbBits));
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }
                            int base;
                            int bit;
                            int sym;
                            if (afterMatch != 0) {
                                byte matchByte = outputBuffer[outPos - rep0];
                                base = litBase;
                                sym = 1;
                                do {
                                    bit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bitVal = decodeBit(base + (bit + 1 << 8) + sym);
                                    sym = sym << 1 | bitVal;
                                    if (bit != bitVal) {
                                        for (; sym < 256; sym = sym << 1 | decodeBit(base + sym)) ;
                                        break;
                                    }
                                } while (sym < 256);
                                prevByte = sym & 0xff;
                                afterMatch = 0;
                            } else {
                                base = litBase;
                                sym = 1;
                                while ((sym = sym << 1 | decodeBit(base + sym)) < 256) ;
                                prevByte = sym & 0xff;
                            }
                            outputBuffer[outPos++] = (byte) prevByte;
                            continue;
                        }
                        afterMatch = 1;
                        int matchLen;
                        if (decodeBit(state + 192) == 1) {
                            if (decodeBit(state + 204) == 0) {
                                if (decodeBit(240 + (state << 4) + posState) == 0) {
                                    state = state < 7 ? 9 : 11;
                                    prevByte = outputBuffer[outPos - rep0] & 0xff;
                                    outputBuffer[outPos++] = (byte) prevByte;
                                    continue;
                                }
                            } else {
                                int repDist;
                                if (decodeBit(state + 216) == 0) {
                                    repDist = rep1;
                                } else {
                                    if (decodeBit(state + 228) == 0) {
                                        repDist = rep2;
                                    } else {
                                        repDist = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = repDist;
                            }
                            matchLen = decodeLength(1332, posState);
                            state = state < 7 ? 8 : 11;
                        } else {
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            matchLen = decodeLength(818, posState);
                            int slot;
                            if ((slot = decodeBits(432 +
                                    ((matchLen < 4 ? matchLen : 3) << 6), 6)) >= 4) {
                                int numBits = (slot >> 1) - 1;
                                int dist = (2 | slot & 1) << numBits;
                                if (slot < 14) {
                                    rep0 = dist +
                                            decodeReverseBits(dist + 688 - slot - 1, numBits);
                                } else {
                                    int directBits = numBits - 4;
                                    long range = rangeSize;
                                    long code = rangeCode;
                                    int direct = 0;
                                    for (int b = directBits; b > 0; b--) {
                                        range >>= 1;
                                        direct <<= 1;
                                        if (code >= range) {
                                            code -= range;
                                            direct |= 1;
                                        }
                                        if (range < 16777216L) {
                                            range <<= 8;
                                            code = code << 8 | nextInputByte();
                                        }
                                    }
                                    rangeSize = range;
                                    rangeCode = code;
                                    int extra;
                                    rep0 = (extra = dist + (direct << 4)) +
                                            decodeReverseBits(802, 4);
                                }
                            } else {
                                rep0 = slot;
                            }
                            rep0++;
                        }
                        matchLen += 2;
                        do {
                            prevByte = outputBuffer[outPos - rep0] & 0xff;
                            outputBuffer[outPos++] = (byte) prevByte;
                        } while (--matchLen > 0 && outPos < outSize);
                    }
                }
                probabilities = null;
                inputBuffer = null;
                System.gc();
                bytesConsumed += entryLength;
                result = outputBuffer;
                outputBuffer = null;
            } catch (Exception e) {
            }
        } else {
            readFully(result = new byte[entryLength], 0,
                    result.length);
        }
        return result;
    }

    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    private static int readByte() {
        int value = 0;
        try {
            value = currentStream.read();
        } catch (Exception e) {
        }
        bytesConsumed++;
        return value;
    }

    private static int readUnsignedShort() {
        return (readByte() & 0xff |
                (readByte() & 0xff) << 8);
    }

    private static int readInt() {
        return (readByte() & 0xff |
                (readByte() & 0xff) << 8 |
                (readByte() & 0xff) << 16 |
                (readByte() & 0xff) << 24);
    }

    private static int readFully(byte[] buf, int off, int len) {
        int pos = 0;
        int remaining = len;
        try {
            while (remaining > 0) {
                int read = currentStream.read(buf, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {
        }
        bytesConsumed += len;
        return len;
    }

    private static Object readObject(int index) {
        seekEntry(index);
        bytesRead = 0;
        Object result;
        if (isCompressed) {
            byte[] data = decompressEntry(index);
            ByteArrayInputStream stream;
            result = readValue(stream = new ByteArrayInputStream(data));
        } else {
            result = readValue(currentStream);
            bytesConsumed += bytesRead;
        }
        return result;
    }

    static String readString(int index) {
        if (index >= levelData.length) {
            return "";
        }
        try {
            return new String(levelData[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static int nextInputByte() {
        if (inputPos == inputLength) {
            return 255;
        }
        return inputBuffer[inputPos++] & 0xff;
    }

    private static int decodeBit(int prob) {
        long bound = (rangeSize >> 11) * probabilities[prob];
        if (rangeCode < bound) {
            rangeSize = bound;
            probabilities[prob] =
                    (short) (probabilities[prob] + (2048 - probabilities[prob] >> 5));
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | nextInputByte();
                rangeSize <<= 8;
            }
            return 0;
        }
        rangeSize -= bound;
        rangeCode -= bound;
        probabilities[prob] =
                (short) (probabilities[prob] - (probabilities[prob] >> 5));
        if (rangeSize < 16777216L) {
            rangeCode = rangeCode << 8 | nextInputByte();
            rangeSize <<= 8;
        }
        return 1;
    }

    private static int decodeBits(int base, int numBits) {
        int sym = 1;
        for (int n = numBits; n > 0; n--) {
            sym = (sym << 1) + decodeBit(base + sym);
        }
        return sym - (1 << numBits);
    }

    private static int decodeLength(int base, int posState) {
        if (decodeBit(base) == 0) {
            return decodeBits(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBits(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBits(base + 258, 8);
    }

    private static int decodeReverseBits(int base, int numBits) {
        int sym = 1;
        int result = 0;
        for (int n = 0; n < numBits; n++) {
            int bit = decodeBit(base + sym);
            sym = (sym << 1) + bit;
            result |= bit << n;
        }
        return result;
    }

    private static void clipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    private static void drawRoundRect(int x, int y, int w, int h, int arcW,
            int arcH) {
        graphics.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    private static void fillRoundRect(int x, int y, int w, int h, int arcW,
            int arcH) {
        graphics.fillRoundRect(x, y, w, h, 17, 13);
    }

    final static Image createImage(int[] pixels, int width, int height,
            boolean processAlpha) {
        Image image;
        image = Image.createRGBImage(pixels, width, height, processAlpha);
        return image;
    }

    final static void drawRgbRegion(Graphics graphics, int[] pixels, int index,
            int width, int x, int y, int w, int h, boolean processAlpha) {
        int col = index % width;
        int row = index / width;
        int startCol = col;
        int[] src = pixels;
        Graphics graphics1 = graphics;
        int sw = screenWidth;
        int sh = screenHeight;
        boolean alpha = processAlpha;
        int hh = h;
        int ww = w;
        int yy = y;
        int xx = x;
        int rowIdx = row;
        int colIdx = startCol;
        int rowWidth = width;
        int[] buf = src;
        int maxH = sh;
        int maxW = sw;
        Graphics graphics2 = graphics;
        int unused1 = 0;
        int unused2 = 0;
        int translateX = graphics2.getTranslateX();
        int translateY = graphics2.getTranslateY();
        graphics2.translate(-translateX, -translateY);
        int dx = xx + translateX;
        int dy = yy + translateY;
        int offset = colIdx + rowIdx * rowWidth;
        if (graphics2 == activeGraphics) {
            if (dx >= maxW || dx + ww <= 0 || dy >= maxH || dy + hh <= 0) {
                return;
            }
            if (dx <= 0) {
                offset -= dx;
                ww += dx;
                dx = 0;
            }
            if (dx + ww >= maxW) {
                ww = maxW - dx;
            }
            if (dy + hh >= maxH) {
                hh = maxH - dy;
            }
            if (dy <= 0) {
                offset -= dy * rowWidth;
                hh += dy;
                dy = 0;
            }
        }
        // Shift the pixels so the visible region starts at index 0.
        if (offset > 0) {
            int len = buf.length;
            int dst = 0;
            for (int s = offset; s < len; s++) {
                buf[dst++] = buf[s];
            }
            offset = 0;
        }
        graphics2.drawRGB(buf, offset, rowWidth, dx, dy, ww, hh,
                alpha);
        graphics2.translate(translateX, translateY);
    }

    public final static void getImageRgb(Image image, int[] pixels, int offset,
            int scanlength, int x, int y, int w, int h) {
        image.getRGB(pixels, offset, scanlength, x, y, w, h);
    }

    private static int writeByte(byte[] buf, int pos, byte value) {
        buf[pos++] = value;
        return pos;
    }

    static int writeShort(byte[] buf, int pos, short value) {
        buf[pos++] = (byte) value;
        buf[pos++] = (byte) (value >>> 8);
        return pos;
    }

    static int writeInt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) value;
        buf[pos++] = (byte) (value >>> 8);
        buf[pos++] = (byte) (value >>> 16);
        buf[pos++] = (byte) (value >>> 24);
        return pos;
    }

    static short readShortAt(byte[] buf, int pos) {
        return (short) (buf[pos++] & 0xff |
                (buf[pos] & 0xff) << 8);
    }

    static int readIntAt(byte[] buf, int pos) {
        return (buf[pos++] & 0xff |
                (buf[pos++] & 0xff) << 8 |
                (buf[pos++] & 0xff) << 16 |
                (buf[pos] & 0xff) << 24);
    }

    // Header byte: high nibble = element encoding, bit 3 = wide length, low bits = type.
    private static Object readValue(InputStream stream) {
        Object result = null;
        try {
            int header;
            int encoding = (header = readStreamByte(stream)) >> 4;
            int type = header & 7;
            int length;
            if ((header & 8) != 0) {
                length = readStreamShort(stream);
            } else {
                length = readStreamByte(stream);
            }
            switch (type) {
                case 0:
                    byte[] bytes = new byte[length];
                    for (int i = 0; i < length; i++) {
                        bytes[i] = (byte) readStreamByte(stream);
                    }
                    result = bytes;
                    break;
                case 1:
                    short[] shorts = new short[length];
                    if (encoding == 0) {
                        for (int i = 0; i < length; i++) {
                            shorts[i] = (byte) readStreamByte(stream);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            shorts[i] = (short) readStreamShort(stream);
                        }
                    }
                    result = shorts;
                    break;
                case 2:
                    int[] ints = new int[length];
                    if (encoding == 0) {
                        for (int i = 0; i < length; i++) {
                            ints[i] = (byte) readStreamByte(stream);
                        }
                    } else if (encoding == 1) {
                        for (int i = 0; i < length; i++) {
                            ints[i] = (short) readStreamShort(stream);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            ints[i] = readStreamInt(stream);
                        }
                    }
                    result = ints;
                    break;
                default:
                    int sub;
                    Object[] objects;
                    switch (sub = type & 3) {
                        case 0: {
                            byte[][] rows;
                            if (encoding == 2) {
                                objects = (Object[]) (rows = new byte[length][]);
                                break;
                            }
                            byte[][][] planes;
                            objects = (Object[]) (planes = new byte[length][][]);
                            break;
                        }
                        case 1: {
                            short[][] rows;
                            if (encoding == 2) {
                                objects = (Object[]) (rows = new short[length][]);
                                break;
                            }
                            short[][][] planes;
                            objects = (Object[]) (planes = new short[length][][]);
                            break;
                        }
                        default: {
                            int[][] rows;
                            if (encoding == 2) {
                                objects = (Object[]) (rows = new int[length][]);
                                break;
                            }
                            int[][][] planes;
                            objects = (Object[]) (planes = new int[length][][]);
                            break;
                        }
                    }
                    for (int k = 0; k < length; k++) {
                        objects[k] = readValue(stream);
                    }
                    result = objects;
                    break;
            }
        } catch (Exception e) {
        }
        return result;
    }

}
