// A small working replacement for the Nokia UI class of this name, on plain MIDP: only what the
// game calls. The real class comes with Nokia phones and is served by no registry.
package com.nokia.mid.ui;

import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    /** Images made by createImage, by the Graphics that draws on them, so that they can be read back. */
    private static final Hashtable targets = new Hashtable();

    /**
     * A mutable image filled with the given ARGB colour.
     */
    public static Image createImage(int width, int height, int argb) {
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = argb;
        }
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.drawRGB(rgb, 0, width, 0, 0, width, height, true);
        targets.put(g, image);
        return image;
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
                Image image = (Image) targets.get(g);
                if (image == null) {
                    return;
                }
                int[] rgb = new int[width * height];
                image.getRGB(rgb, 0, width, x, y, width, height);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int c = rgb[row * width + col];
                        pixels[offset + row * scanlength + col] = (short) ((c >>> 16 & 0xF000) | (c >>> 12 & 0xF00) | (c >>> 8 & 0xF0) | (c >>> 4 & 0xF));
                    }
                }
            }

            // This stub ignores manipulation and format: nothing is flipped or rotated, and pixels
            // are always 4444, unlike Nokia's class.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int a = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
                        rgb[row * width + col] = a << 24 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
                    }
                }
                g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
            }
        };
    }
}
