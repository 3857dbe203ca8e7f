import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Two roles. An instance plays an animation of a Sprite: frame is the frame within the
 * animation, loopsDone the loops finished so far. The statics play sounds: slot i holds sound i (a
 * WAV file, entry i of the archive /4), and each channel plays one sound at a time.
 */
public class Cursor {
    int x, y, frame, loopsDone, animation;
    Sprite frames;
    /** Loops to play, -1 for ever; a new cursor has none left, so it is done. */
    private int loops;
    /** Milliseconds spent on the current frame. */
    private int time;

    Cursor() {}
    Cursor(Sprite sprite, int x, int y) { frames = sprite; this.x = x; this.y = y; }

    void setSprite(Sprite sprite) { frames = sprite; }

    /** Starts animation anim for that many loops (-1 for ever), unless it is still playing. */
    void setAnimation(int anim, int loops) {
        // A new cursor has loops and loopsDone both 0, so it counts as done and its first call
        // always starts; later calls with the playing animation leave it running, so this can be
        // called every frame.
        if (anim == animation && !isDone()) {
            return;
        }
        animation = anim;
        this.loops = loops;
        frame = 0;
        loopsDone = 0;
        time = 0;
    }

    /** Moves on by dt ms; a frame lasts its duration in 83 ms ticks, and a done cursor holds its last frame. */
    void update(int dt) {
        time += dt;
        // A large dt can pass several frames in one call. Example: a duration of 2 ticks lasts 166
        // ms, so dt 200 moves one frame on and keeps 34 ms.
        while (!isDone() && time >= frames.frameDuration(animation, frame) * 83) {
            time -= frames.frameDuration(animation, frame) * 83;
            if (++frame == frames.frameCount(animation)) {
                // On the last loop the frame steps back to the last one, so it stays in range and
                // isDone ends the while; with loops -1 the count never matches and the animation
                // wraps to frame 0.
                if (++loopsDone == loops) {
                    frame--;
                } else {
                    frame = 0;
                }
            }
        }
    }

    void draw() {
        frames.draw(GameCanvas.graphics, animation, frame, x, y, 0, 0, 0);
    }

    boolean isDone() {
        // A negative loop count, as -1, is never done.
        return loops >= 0 && loopsDone >= loops;
    }

    private static byte[][] sounds;
    /** No channel until initSoundSlots: the game may hide before it loads. */
    private static Player[] players = new Player[0];
    private static int volume = 100;
    /** Set while the game is hidden: no sound starts. */
    private static boolean suspended;

    /**
     * Only the first call sizes the slots; a later call with another n changes nothing.
     */
    static void initSoundSlots(int n) {
        if (sounds == null) {
            sounds = new byte[n][];
            players = new Player[n];
        }
    }

    static void setVolume(int v) {
        volume = v;
    }

    static boolean isSoundLoaded(int slot) {
        // Needs initSoundSlots first: before it sounds is null.
        return sounds[slot] != null;
    }

    /** Reads sound slot from the archive res; the loop flag is left to playSound's loop count. */
    static void loadSound(String res, int slot, boolean loop) {
        GameCanvas.loadArchive(res);
        sounds[slot] = GameCanvas.decompressEntry(slot);
    }

    /**
     * Plays sound on channel ch, in place of what it played, loops times (-1 for ever) at vol
     * percent of the volume. Tracks (0 effects, 1 music) share the channel. A sound that cannot
     * play is skipped.
     */
    static void playSound(int ch, int sound, int loops, int vol, int track) {
        // The channel is emptied even while suspended, so a hidden game keeps no sound on it.
        stopSound(ch);
        if (suspended) {
            return;
        }
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[sound]), "audio/x-wav");
            p.prefetch();
            // One play is the Player's default; a count of 0 throws, and the catch skips the
            // sound.
            if (loops != 1) {
                p.setLoopCount(loops);
            }
            VolumeControl volumeControl = (VolumeControl) p.getControl("VolumeControl");
            if (volumeControl != null) {
                // The multiply comes first so integer division keeps the level. Example: volume
                // 80, vol 50 gives 80 * 50 / 100 = 40.
                volumeControl.setLevel(volume * vol / 100);
            }
            p.start();
            // Stored only once started, so a sound that fails leaves the channel empty.
            players[ch] = p;
        } catch (Exception e) {
        }
    }

    static boolean isSoundPlaying(int ch) {
        // A sound that has ended on its own is no longer STARTED, so this is false while the
        // player is still held.
        return players[ch] != null && players[ch].getState() == Player.STARTED;
    }

    /** Ends the channel's sound. */
    static void stopSound(int ch) {
        if (players[ch] != null) {
            players[ch].close();
            players[ch] = null;
        }
    }

    /** Lets sounds play again after suspend. */
    static void resumeSounds(int ch) {
        // ch is unused; sounds stopped while hidden do not restart.
        suspended = false;
    }

    /** Ends every channel's sound and frees its player. */
    static void releaseSounds() {
        for (int ch = 0; ch < players.length; ch++) {
            stopSound(ch);
        }
    }

    static void suspendSounds() {
        suspended = true;
    }

    /** Sounds start in play, so a frame leaves nothing to do. */
    static void endFrame() {}
}
