// A small working replacement for the Nokia UI interface of this name, on plain MIDP: only what
// the game calls. The real one comes with Nokia phones and is served by no registry.
package com.nokia.mid.ui;

/**
 * Pixel access in the 4444 ARGB short format (one nibble per channel).
 */
public interface DirectGraphics {
    int TYPE_USHORT_4444_ARGB = 4444;

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
