/*
 * Starts the game on the first startApp only, keeping this MIDlet in instance; destroyApp sets
 * GameCanvas.runState to -1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftEWJI extends MIDlet {
    static GloftEWJI instance;

    protected void startApp() {
        if (instance == null) {
            instance = this;
            new GameCanvas(this, Display.getDisplay(this)).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.runState = -1;
    }
}
