/**
 * Buffers of 4444 pixels for GameCanvas's pixel effects.
 */
final class PixelBuffer {
    /** The scratch buffer, room for the whole 208x208 screen. */
    private static short[] scratch;

    /** A buffer the size of src, or with src null the scratch buffer. */
    static short[] obtain(short[] src) {
        // Each call with src gets a new array; only obtain(null) returns the one shared buffer,
        // which the next such caller overwrites.
        if (src != null) {
            return new short[src.length];
        }
        if (scratch == null) {
            scratch = new short[208 * 208];
        }
        return scratch;
    }

    /**
     * src turned into a w x h result, as GameCanvas.transformRegion turns pixels: 1 mirrors src
     * left-right, 2 top-bottom, then 4 turns it a quarter clockwise (src is then h wide, w high).
     */
    static short[] transform(short[] src, int w, int h, int transform) {
        boolean turn = (transform & 4) != 0;
        int srcW = turn ? h : w;
        int srcH = turn ? w : h;
        short[] out = new short[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = turn ? y : x;
                // With a turn, output pixel (0, 0) reads source column 0, row w - 1, the
                // bottom-left corner. Example: w 3, h 2 reads a source 2 wide and 3 high.
                int sy = turn ? w - 1 - x : y;
                // The flips mirror source coordinates, so they apply before the turn.
                if ((transform & 1) != 0) {
                    sx = srcW - 1 - sx;
                }
                if ((transform & 2) != 0) {
                    sy = srcH - 1 - sy;
                }
                out[y * w + x] = src[sy * srcW + sx];
            }
        }
        return out;
    }
}
