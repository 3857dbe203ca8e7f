// A plain stand-in for the promotion component that the game hands its MIDlet and canvas to. The
// real component comes from outside this program and is served by no registry; this one draws the
// icon it is given and does nothing else.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class Painter {
    static void init(MIDlet midlet, Canvas canvas, int width, int height) {
    }

    /**
     * Draws the icon beside a flagged menu item; true once it is drawn.
     */
    static boolean drawIcon(Graphics g, Image icon, int x, int y, int anchor) {
        if (icon == null) {
            return false;
        }
        g.drawImage(icon, x, y, anchor);
        return true;
    }

    static void setPaused(boolean paused) {
    }
}
