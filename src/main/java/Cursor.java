public class Cursor {
    int x, y, frame, count, animation;
    Sprite frames;

    Cursor() {}
    Cursor(Sprite sprite, int x, int y) { frames = sprite; this.x = x; this.y = y; }

    void setSprite(Sprite sprite) { frames = sprite; }
    void setAnimation(int anim, int loops) { animation = anim; }
    void play(int anim, int loops) { setAnimation(anim, loops); }
    void setFrame(int anim, int loops) { setAnimation(anim, loops); }
    void start(int anim, int loops) { setAnimation(anim, loops); }
    void update(int dt) {}
    void draw() {}
    boolean isDone() { return false; }

    static void initSlots(int n) {}
    static void setVolume(int v) {}
    static boolean isLoaded(int slot) { return false; }
    static void load(String res, int slot, boolean loop) {}
    static void play(int ch, int sound, int loops, int vol, int track) {}
    static boolean isPlaying(int ch) { return false; }
    static void stop(int ch) {}
    static void resume(int ch) {}
    static void release() {}
    static void suspend() {}
    static void endFrame() {}
}
