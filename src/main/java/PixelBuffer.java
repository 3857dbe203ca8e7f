final class PixelBuffer {
    static short[] obtain(short[] src) { return src; }
    static short[] transform(short[] src, int w, int h, int transform) { return src; }
}
