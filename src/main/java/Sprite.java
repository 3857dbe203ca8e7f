import javax.microedition.lcdui.Graphics;

public class Sprite {
    static int textWidth, textHeight;

    static void allocateGroups(int n) {}
    static void setGroupSize(int group, int n) {}
    static void trimCache(int group, int percent) {}

    void load(byte[] data, int offset) {}
    void setCacheImages(boolean b) {}
    void buildCache(int palette, int a, int b, int c) {}
    void releaseData() {}
    void dispose() {}
    void setMode(int mode) {}
    void setCharMap(short[] map) {}
    void selectFrame(int a, int b) {}
    void setPalette(int p) {}
    void setStyle(int s) {}
    void drawString(Graphics g, String s, int x, int y, int anchor, boolean b) {}
    void drawString(Graphics g, String s, int x, int y, int anchor) {}
    void drawMenuString(Graphics g, String s, int x, int y, int anchor, boolean b) {}
    void measure(String s, Object ref) {}
    void measureString(String s, Object ref) {}
    String wrapText(String s, int width) { return s; }
    int charWidth(char c) { return 0; }
    int charSpacing() { return 0; }
    int getLineHeight() { return 0; }
    void drawWrappedLine(Graphics g, String s, short[] layout, int x, int y, int line, int n, int anchor, int c) {}
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int a, int b, int c) {}
    void drawFrame(Graphics g, int frame, int x, int y, int flip, int a, int b) {}
    void draw(Graphics g, int anim, int frame, int x, int y, int a, int b, int c) {}
    int getFrameCount(int anim) { return 1; }
    int frameCount(int anim) { return 1; }
    int frameDuration(int anim, int frame) { return 1; }
}
