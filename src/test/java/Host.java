/**
 * Runs the MIDlet in MicroEmulator's headless host, on the test's class loader, and presses its
 * keys.
 */
final class Host {
    static GameCanvas canvas;

    static void start() throws Exception {
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GloftEWJI"});
            }
        };
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 500 && (canvas == null || GameCanvas.activeKey < 0); i++) {
            Thread.sleep(20);
            canvas = (GameCanvas) Reach.get("instance");
        }
    }

    static int state() throws Exception {
        return ((Integer) Reach.get("state")).intValue();
    }

    /** Waits for the state, at most ten seconds, and for its first frames. */
    static void await(int state) throws Exception {
        for (int i = 0; i < 500 && state() != state; i++) {
            Thread.sleep(20);
        }
        if (state() != state) {
            throw new AssertionError("state " + state() + ", not " + state);
        }
        frames(3);
    }

    static void frames(int n) throws Exception {
        Thread.sleep(90 * n);
    }

    /** Presses and releases a key (a MIDP key code), each seen by a frame. */
    static void press(int keyCode) throws Exception {
        int index = ((Byte) Reach.call("keyToIndex", keyCode)).intValue();
        canvas.keyPressed(keyCode);
        latched(index, 1);
        canvas.keyReleased(keyCode);
        latched(index, -1);
        frames(1);
    }

    /** Waits until the frame's key state has the sign given. */
    static void latched(int index, int sign) throws Exception {
        for (int i = 0; i < 100 && Integer.signum(((byte[]) Reach.get("keyState2"))[index]) != sign; i++) {
            Thread.sleep(10);
        }
    }

    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', SOFT_LEFT = -6, SOFT_RIGHT = -7;
}
