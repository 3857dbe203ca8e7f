import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.Display;

/**
 * Runs the MIDlet in MicroEmulator's headless host, on the test's class loader, and presses its
 * keys. Between its calls the test holds the game between two frames: the host's event thread,
 * which paints the frames, waits, so that the test reads and sets the game's fields with no frame
 * running. Every wait is bounded and fails saying what it waited for.
 */
final class Host {
    static GameCanvas canvas;
    /** What the host's event thread waits on while the test holds the game. */
    private static CountDownLatch held;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GloftEWJI"});
            }
        };
        // A daemon, so the host thread does not keep the test JVM alive.
        host.setDaemon(true);
        host.start();
        // The lambda also stores the canvas. A runState below 0 means the loop has ended.
        poll("start", () -> (canvas = (GameCanvas) Reach.get("instance")) != null && GameCanvas.runState >= 0);
        // frames as often as the test asks, at most every 20 ms: a frame steps the game a fixed 50 ms
        Reach.set("frameDelay", 20);
        // the game's dice, seeded alike in every run, so that a run repeats
        Reach.set("random", new java.util.Random(1));
        hold();
    }

    static int state() throws Exception {
        return ((Integer) Reach.get("state")).intValue();
    }

    /** Waits at most 30 seconds for c, with the game running; else fails. */
    private static void poll(String what, Condition c) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !c.holds(); Thread.sleep(2)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " in 30 s, in state " + state());
            }
        }
    }

    /** Lets the game paint the frame it asked for, if any, then holds it until the next call. */
    private static void hold() throws Exception {
        final CountDownLatch waiting = new CountDownLatch(1), next = new CountDownLatch(1);
        // callSerially runs this after any repaint already pending, so the frame asked for is
        // painted first. The runnable then blocks the event thread on next.
        Display.getDisplay(GloftEWJI.instance).callSerially(() -> {
            waiting.countDown();
            try {
                next.await();
            } catch (InterruptedException e) {
            }
        });
        // The last hold is released only after the new blocker is queued, so the event thread
        // stops again at the new one.
        if (held != null) {
            held.countDown();
        }
        held = next;
        // Waiting also stops once the loop has ended.
        poll("hold between frames", () -> waiting.getCount() == 0 || GameCanvas.runState < 0);
    }

    /** Runs n frames of the game's loop, one at a time, unless the loop ends. */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            int frame = GameCanvas.frameCounter;
            long end = System.currentTimeMillis() + 30000;
            // A pass of the event thread need not carry a frame, so hold again until frameCounter
            // moves.
            for (hold(); GameCanvas.frameCounter == frame && GameCanvas.runState >= 0; hold()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("no frame in 30 s, in state " + state());
                }
                Thread.sleep(5);
            }
        }
    }

    /** Runs frames, at most 30 seconds of them, until c holds between two frames; else fails. */
    static void until(String what, Condition c) throws Exception {
        // c is checked before any frame runs, so a condition that already holds runs none.
        for (long end = System.currentTimeMillis() + 30000; !c.holds(); frames(1)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not " + what + " in 30 s, in state " + state());
            }
        }
    }

    /** Waits for the state and for its first frames. */
    static void await(int state) throws Exception {
        until("state " + state, () -> state() == state);
        frames(3);
    }

    /** Starts the game and answers the sound question with its default, no: the main menu. */
    static void menu() throws Exception {
        start();
        await(3);
        press(FIRE);
        await(6);
    }

    static int selected() throws Exception {
        return ((Integer) Reach.get("selectedIndex")).intValue();
    }

    /** The string id of the selected menu item. */
    static int item() throws Exception {
        return ((int[]) Reach.get("itemCodes"))[selected()];
    }

    /** Moves the selection down to the item with that string id, then chooses it. */
    static void choose(int id) throws Exception {
        // At most 8 presses. If the item was not reached, the assert then names it.
        for (int i = 0; i < 8 && item() != id; i++) {
            press(DOWN);
        }
        org.junit.Assert.assertEquals("the selected item", id, item());
        press(FIRE);
    }

    /** New game, with the difficulty at that row: 0 normal, 1 hard. */
    static void newGame(int row) throws Exception {
        choose(57);
        await(26);
        // One DOWN reaches row 1 from row 0.
        if (selected() != row) {
            press(DOWN);
        }
        press(FIRE);
        await(4);
        await(14);
    }

    /** Lets the game's loop run freely for ms of the clock, then holds it again: for what must not happen. */
    static void idle(int ms) throws Exception {
        // This frees the event thread without queuing a new blocker, so frames run on their own
        // until hold.
        held.countDown();
        Thread.sleep(ms);
        hold();
    }

    /** Presses and releases a key (a MIDP key code), each seen by a frame. */
    static void press(int keyCode) throws Exception {
        // Key events are sent from the test thread while no frame runs.
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    /**
     * Loads level n as the game loads its next level: state 4 unloads the level in play, if any,
     * then runs enterLoading and a load step a frame. Waits for play.
     */
    static void level(int n) throws Exception {
        GameCanvas.currentLevel = n;
        // 2 when a level is in play, so that state 4 unloads it first; 1 otherwise.
        Reach.set("loadPhase", GameCanvas.player != null ? 2 : 1);
        Reach.set("stateAfterLoad", 14);
        GameCanvas.queueState(4);
        await(4);
        await(14);
    }

    /**
     * MIDP's number-key codes are their digit characters, KEY_NUM5 being '5'.
     */
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', SOFT_LEFT = -6, SOFT_RIGHT = -7;
}
